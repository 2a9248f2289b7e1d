/*
 * Serves as the entry point: it points logging at a local config file, logs startup details, reads
 * the -W option and then launches the JavaFX application TPApplication.
 */
package com.elteria.touchpanel;

import com.elteria.touchpanel.platform.PlatformUtils;

import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 public class TPAppMain {
     private static boolean startWebServer = false;
     private static Logger logger;

     public static void main(String[] args) {
    	 // This must be set before the first LoggerFactory call, because logback reads its
    	 // configuration when it first initializes.
    	 System.setProperty("logback.configurationFile", "./logback.xml"); // should run this if config file is here not in classpath
    	 logger = LoggerFactory.getLogger(TPAppMain.class);
         TPAppMain.logger.info("========NRC Touch Panel v" + PlatformUtils.getApplicationVersion() + (Thread.currentThread().isDaemon()?" isDaemon":" notDaemon") +" Startup======" +
             "Java version: " + System.getProperty("java.version") + "=====Locale: " + Locale.getDefault());
         TPAppMain.logger.info("Command Line Args:");
         for (int i = 0; i < args.length; ++i) {
             TPAppMain.logger.info("Argument [" + (i + 1) + "] is = " + args[i]);
         }
         // Logs every system property key and value at info level.
         Properties pr = System.getProperties();
         for (Object k : pr.keySet()) {
             TPAppMain.logger.info("   " + k + "=" + pr.get(k));
         }
         for (String arg : args) {
             // The -W match ignores case, and every argument is also echoed to standard output.
             if (arg.equalsIgnoreCase("-W")) {
                 TPAppMain.startWebServer = true;
             }
             System.out.println(arg);
         }
         TPAppMain.logger.debug("right before launch");
         // Passes the full argument array, including -W, on to the application.
         TPApplication.launch(TPApplication.class, args);
     }
 }
