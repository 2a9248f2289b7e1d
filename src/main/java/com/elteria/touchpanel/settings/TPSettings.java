/*
 * Holds the touch panel's user settings as a single shared object, loaded from a JSON file in the
 * working directory and written back by persist. The first call to getInstance sets up JSON
 * converters for the typed setting wrappers, reads the file or falls back to defaults, ties the
 * minimum and maximum backlight levels together, and starts each NRC connection. sendMatrixCommand
 * combines the matrix settings with an output NRC's input and output numbers to build a command
 * string and send it as a one-shot RS-232 test command.
 */
package com.elteria.touchpanel.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elteria.driver.CommandParseException;
import com.elteria.driver.CommandStringParser;
import com.elteria.driver.LocalVariableOverride;
import com.elteria.driver.SubstitutionVariable;
import com.elteria.nrcstatedelta.StateDeltaThreadClient;
import com.elteria.nrcstatedelta.common.CfgFileNRC1142.ActionRS232;
import com.elteria.nrcstatedelta.common.DriverString;
import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.common.RSCodeParameters;
import com.elteria.touchpanel.settings.Jackson8Module.BaudSetting;
import com.elteria.touchpanel.settings.Jackson8Module.BooleanSetting;
import com.elteria.touchpanel.settings.Jackson8Module.FloatSetting;
import com.elteria.touchpanel.settings.Jackson8Module.IntegerSetting;
import com.elteria.touchpanel.settings.Jackson8Module.LockWhenSetting;
import com.elteria.touchpanel.settings.Jackson8Module.NumBitSetting;
import com.elteria.touchpanel.settings.Jackson8Module.ParitySetting;
import com.elteria.touchpanel.settings.Jackson8Module.StopBitSetting;
import com.elteria.touchpanel.settings.Jackson8Module.StringSetting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TPSettings {
  
  private final static Logger logger = LoggerFactory.getLogger(TPSettings.class);
  private static TPSettings instance;
  /**
   * A relative path, so the file is resolved against the process's working directory.
   */
  private static final java.nio.file.Path path = Paths.get("./TPSettings.json");
  private static Jackson8Module module = new Jackson8Module("TPSettings", new Version(1,1,1,"", "", ""));
  /**
   * With unknown properties ignored, a file that has extra keys still loads. Any field missing
   * from the file keeps its initializer default.
   */
  private static ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  
  
  /**
   * Only the first call loads and wires up settings. Later calls return the same object without
   * reading the file again or restarting connections.
   */
  public static TPSettings getInstance() {
    if(instance == null) {

      // Register deserializers for setting 
      // abstractions.
      module.addDeserializer(BooleanSetting.class, (jsonParser) -> new BooleanSetting(jsonParser.readValueAs(Boolean.class)) );
      module.addDeserializer(FloatSetting.class, (jsonParser) ->  new FloatSetting(jsonParser.readValueAs(Float.class)) );
      module.addDeserializer(IntegerSetting.class, (jsonParser) ->  new IntegerSetting(jsonParser.readValueAs(Integer.class) ));
      module.addDeserializer(StringSetting.class, (jsonParser) ->  new StringSetting(jsonParser.readValueAs(String.class) ));
      // Enum-backed settings are stored as their human-readable text. Each deserializer here must
      // use the same form that its serializer below writes, so parity uses fromHumanLong to match
      // humanLong.
      module.addDeserializer(BaudSetting.class, (jsonParser) ->  new BaudSetting(RSCodeParameters.BaudRate232.fromHuman(jsonParser.readValueAs(String.class)) ));
      module.addDeserializer(ParitySetting.class, (jsonParser) ->  new ParitySetting(RSCodeParameters.Parity232.fromHumanLong(jsonParser.readValueAs(String.class)) ));
      module.addDeserializer(NumBitSetting.class, (jsonParser) ->  new NumBitSetting(RSCodeParameters.NumBits232.fromHuman(jsonParser.readValueAs(String.class)) ));
      module.addDeserializer(StopBitSetting.class, (jsonParser) ->  new StopBitSetting(RSCodeParameters.StopBits232.fromHuman(jsonParser.readValueAs(String.class)) ));
      module.addDeserializer(LockWhenSetting.class, (jsonParser) ->  new LockWhenSetting(LockWhenEnum.fromHuman(jsonParser.readValueAs(String.class)) ));

      // Register serializers for setting 
      // abstractions.
      module.addSerializer(BooleanSetting.class, (val,jgen) -> { jgen.writeBoolean(val.get()); }) ;
      module.addSerializer(FloatSetting.class, (val,jgen) -> { jgen.writeNumber(val.get()); }) ;
      module.addSerializer(IntegerSetting.class, (val,jgen) -> { jgen.writeNumber(val.get()); }) ;
      module.addSerializer(StringSetting.class, (val,jgen) -> { jgen.writeString(val.get()); }) ;
      module.addSerializer(BaudSetting.class, (val,jgen) -> { jgen.writeString(val.get().human); }) ;
      module.addSerializer(ParitySetting.class, (val,jgen) -> { jgen.writeString(val.get().humanLong); }) ;
      module.addSerializer(NumBitSetting.class, (val,jgen) -> { jgen.writeString(val.get().human); }) ;
      module.addSerializer(StopBitSetting.class, (val,jgen) -> { jgen.writeString(val.get().human); }) ;
      module.addSerializer(LockWhenSetting.class, (val,jgen) -> { jgen.writeString(val.get().human); }) ;

      // The converters are all added before the module is registered with the mapper and before
      // the file is read. persist uses the same static mapper, so it writes these compact forms
      // only after getInstance has run.
      mapper.registerModule(module);
      try {
        byte[] json = Files.readAllBytes(path);
        instance = mapper.readValue(json, TPSettings.class);
      } catch (IOException e) {
        logger.error("error getting settings instance!! ", e);
        // Jackson's parse and mapping errors are IOExceptions, so a missing or malformed file both
        // end up here and yield all defaults.
        instance = new TPSettings();
      }
        
        // ensure max backlight still higher than min
        instance.maxBacklightLevel.addListener((ChangeListener<Number>) (ov,oldval,newval) -> {
          if((Float) newval < instance.minBacklightLevel.get()) {
            instance.minBacklightLevel.set((Float) newval);
          }
        });
        
        // and vis-versa
        instance.minBacklightLevel.addListener( (ChangeListener<Number>) (ov,oldval,newval) -> {
          if((Float) newval > instance.maxBacklightLevel.get()) {
            instance.maxBacklightLevel.set((Float) newval);
          }
        });
        
        // Connections are started once, for the NRCs present when the settings are first loaded.
        for(NRCDescriptor nrc : instance.getNrcs()) {
          nrc.startConnection();
        }
        
    }
    return instance;
  }
  
  public BooleanSetting useMultipleNRCs      = new BooleanSetting(false);
  public BooleanSetting useClickSounds       = new BooleanSetting(true);
  public BooleanSetting useProximitySleep    = new BooleanSetting(true);
  public BooleanSetting useAllOnBut          = new BooleanSetting(false);
  public BooleanSetting useAllOnButConf      = new BooleanSetting(false);
  public BooleanSetting useAllOffBut         = new BooleanSetting(false);
  public BooleanSetting useAllOffButConf     = new BooleanSetting(false);
  public BooleanSetting useAutoDimming       = new BooleanSetting(false);
  public FloatSetting maxBacklightLevel      = new FloatSetting(96.27907f);
  public FloatSetting minBacklightLevel      = new FloatSetting(50.228313f);
  /**
   * 1800 seconds is 30 minutes.
   */
  public IntegerSetting sleepTimoutSecs      = new IntegerSetting(1800);
  public FloatSetting userbacklightLevel     = new FloatSetting(100.0f);
  
  public BooleanSetting matrixAllInputsSame  = new BooleanSetting(true);
  public StringSetting matrixCommand         = new StringSetting("");
  
  public BaudSetting matrix232Baud           = new BaudSetting(RSCodeParameters.BaudRate232.BAUD_9600);
  public ParitySetting matrix232Parity       = new ParitySetting(RSCodeParameters.Parity232.PARITY_NONE);
  public NumBitSetting matrix232NumBits      = new NumBitSetting(RSCodeParameters.NumBits232.NUM_BITS_8);
  public StopBitSetting matrix232StopBits    = new StopBitSetting(RSCodeParameters.StopBits232.STOP_BIT_1);
  
  public StringSetting updatesURI            = new StringSetting("tp7");
  public IntegerSetting matrixNode           = new IntegerSetting(0);
  public IntegerSetting matrixPort           = new IntegerSetting(0);
  /**
   * An index into nrcs that picks the NRC whose state-delta thread sends matrix commands.
   * sendMatrixCommand checks its range on each call.
   */
  public IntegerSetting matrixNrcNodeIdx     = new IntegerSetting(0);
  public StringSetting unlockPin             = new StringSetting("");
  public LockWhenSetting lockWhen            = new LockWhenSetting(LockWhenEnum.ON_DISPLAY_POWER_OFF);
  
  

  /**
   * The plain list that is saved to the file. UI code reaches it only through the observable
   * wrapper from getNrcs.
   */
  private List<NRCDescriptor> nrcs = new ArrayList<>();  // serialized
  
  /**
   * Excluded from JSON so the list is not written twice. It is built lazily by getNrcs.
   */
  @JsonIgnore
  private ObservableList<NRCDescriptor> observableNrcs;
  
  
  public TPSettings() { 
    logger.debug("Settings Ctor"); 
  }
  
  public String getUpdateURL() {
    // The result is the fixed prefix, then updatesURI, then a trailing slash. With the default
    // "tp7", it ends in "/products/tp7/".
    return new StringBuilder().append("http://updates.vendor.example:80/products/").append(updatesURI.get()).append("/").toString();
  }
  
  public void persist() {
    logger.debug("do persist");
    try {
      String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
      logger.debug(json);
      // Overwrites the whole file. A failure is only logged, so callers are not told.
      Files.write(path, json.getBytes());
    } catch (IOException e) {
      logger.error("failed to persist ", e);
    } 
  }
  
  public ObservableList<NRCDescriptor> getNrcs() {
    if(observableNrcs == null) {
      // The wrapper is backed by nrcs, so additions and removals made through it change the list
      // that persist saves.
      observableNrcs = FXCollections.observableList(nrcs);
    }
    return observableNrcs;
  }
  
  public void unlinkCallbacks() {
    for(NRCDescriptor nrc : nrcs) {
      nrc.unlinkUIDataListener();
    }
  } 
  
  /**
   * Returns null without sending anything when outputNrc is null, when the matrix NRC index is out
   * of range, when the chosen input is unused, or when the matrix NRC has no state-delta thread.
   * Otherwise it returns the parser's text form of the command after substitution.
   */
  public String sendMatrixCommand(NRCDescriptor outputNrc, int inputButIdx) throws CommandParseException, ParseException {
    if(outputNrc == null) {
      return null;
    } else if(matrixNrcNodeIdx.get() < 0 || matrixNrcNodeIdx.get() >= nrcs.size() ) {
      return null;
    } else {
      NRCDescriptor matrixControlPortNrc = nrcs.get(matrixNrcNodeIdx.get());
      String cmdString = matrixCommand.get();
      int output = outputNrc.getOutputProp().get();
      int input = outputNrc.getInputProp(inputButIdx).get();
      
      if( input == NRCDescriptor.INPUT_UNUSED ) {
        return null;
      }
      
      // Supplies values for the matrix placeholders in the command string. MatrixIn and MatrixOut
      // come from the output NRC's properties for the pressed button. Variables not listed here
      // resolve to null.
      LocalVariableOverride override = (SubstitutionVariable val) -> {
        switch(val) {
          case Volume: return 99;
          case MatrixIn: return input;
          case MatrixOut: return output;
          default: return null;
        }
      };
      
      CommandStringParser parser = new CommandStringParser(cmdString);
      System.out.println(parser.makeNRCHexString(true, override));
      System.out.println(parser.makeNRCHexString(false, override));
      StateDeltaThreadClient stDelta = matrixControlPortNrc.getNrcDataModel().getStateDeltaThread();
      
      // Configure and send RS-232 command
      if(stDelta == null) {
        return null;
      } else {
        // The hex form built with the true flag is wrapped in double quotes before it becomes the
        // driver string.
        DriverString codeString = new DriverString("\"" + parser.makeNRCHexString(true, override) + "\"", true, true);
        // The four saved serial settings are combined into the line parameters for this send.
        RSCodeParameters codeParams = new RSCodeParameters(matrix232Baud.get(), matrix232Parity.get(), matrix232StopBits.get(), matrix232NumBits.get());
        boolean cancelIODownTime = false;
        int iOdowntimeInMs = 0;
        int repetitions = 1;
        int node = matrixNode.get();
        int port = matrixPort.get();
        boolean whileHeld = false;
        int waitTimeInMS = 0;
        boolean stopAfter = false;
        // The action is built for the test-command event with one repetition, no hold, no wait and
        // no IO downtime, aimed at the configured matrix node and port.
        ActionRS232 action = new ActionRS232(EventIDEnum.eEV_TEST_CMD, codeString, codeParams, cancelIODownTime, 
            iOdowntimeInMs, repetitions, node, port, whileHeld, waitTimeInMS, stopAfter);
        // The action is handed over first, and then the test event is fired as a single shot.
        stDelta.sendRS232TestCmd(action);
        stDelta.sendEvent(EventIDEnum.eEV_TEST_CMD, KeyStatusEnum.eEV_SINGLE_SHOT);
        return  parser.toStringFromLex(override);
      }  
    }
  }
  
}
