/*
 * Adapts Jackson's serializer and deserializer classes to one-method interfaces, so a caller can
 * register a lambda per type on this module. Each add method wraps the lambda in an anonymous
 * Jackson class that forwards the parser or generator and drops the context or provider. The
 * nested setting classes are JavaFX properties with types of their own, and since registration is
 * keyed by Class, each kind can get its own lambda pair.
 */
package com.elteria.touchpanel.settings;

import com.elteria.nrcstatedelta.common.RSCodeParameters;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

// Jackson module taking (de)serializers as lambdas, and the setting properties they handle
public class Jackson8Module extends SimpleModule {

	/**
	 * Gets the parser as Jackson hands it over for the value and must return the built object,
	 * with no access to the deserialization context.
	 */
	public interface Deserializer<T> {
		T deserialize(JsonParser jsonParser) throws IOException;
	}

	public interface Serializer<T> {
		void serialize(T value, JsonGenerator jgen) throws IOException;
	}

	public Jackson8Module(String name, Version version) {
		super(name, version);
	}

	/**
	 * The inner call resolves to SimpleModule's JsonDeserializer overload, not back to this
	 * method, because the anonymous class is not a Deserializer.
	 */
	public <T> void addDeserializer(Class<T> type, Deserializer<T> deserializer) {
		addDeserializer(type, new JsonDeserializer<T>() {
			@Override
			public T deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
				return deserializer.deserialize(jsonParser);
			}
		});
	}

	/**
	 * Wraps the same way, reaching SimpleModule's JsonSerializer overload, and the provider is
	 * never passed on.
	 */
	public <T> void addSerializer(Class<T> type, Serializer<T> serializer) {
		addSerializer(type, new JsonSerializer<T>() {
			@Override
			public void serialize(T value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
				serializer.serialize(value, jgen);
			}
		});
	}

	/**
	 * Adds only a class of its own, distinct from SimpleBooleanProperty, for per-class lookup.
	 */
	public static class BooleanSetting extends SimpleBooleanProperty {
		public BooleanSetting(boolean value) { super(value); }
	}

	public static class FloatSetting extends SimpleFloatProperty {
		public FloatSetting(float value) { super(value); }
	}

	public static class IntegerSetting extends SimpleIntegerProperty {
		public IntegerSetting(int value) { super(value); }
	}

	public static class StringSetting extends SimpleStringProperty {
		public StringSetting(String value) { super(value); }
	}

	/**
	 * The four serial-port settings each wrap a different RSCodeParameters enum, so their classes
	 * stay distinct keys.
	 */
	public static class BaudSetting extends SimpleObjectProperty<RSCodeParameters.BaudRate232> {
		public BaudSetting(RSCodeParameters.BaudRate232 value) { super(value); }
	}

	public static class ParitySetting extends SimpleObjectProperty<RSCodeParameters.Parity232> {
		public ParitySetting(RSCodeParameters.Parity232 value) { super(value); }
	}

	public static class NumBitSetting extends SimpleObjectProperty<RSCodeParameters.NumBits232> {
		public NumBitSetting(RSCodeParameters.NumBits232 value) { super(value); }
	}

	public static class StopBitSetting extends SimpleObjectProperty<RSCodeParameters.StopBits232> {
		public StopBitSetting(RSCodeParameters.StopBits232 value) { super(value); }
	}

	public static class LockWhenSetting extends SimpleObjectProperty<LockWhenEnum> {
		public LockWhenSetting(LockWhenEnum value) { super(value); }
	}
}
