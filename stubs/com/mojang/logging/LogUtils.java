// Stand-in for the host's LogUtils (Minecraft is not served by any registry here).
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
  /** An slf4j logger named after the calling class. */
  public static Logger getLogger() {
    return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
  }
}
