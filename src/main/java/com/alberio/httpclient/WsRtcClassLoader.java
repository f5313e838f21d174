/*
 * Returns the class loader that loaded this class as an Object, throwing when it is null.
 */
package com.alberio.httpclient;

class WsRtcClassLoader {

  static Object getClassLoader() {
    final Object loader = WsRtcClassLoader.class.getClassLoader();
    if (loader == null) {
      throw new RuntimeException("Failed to get WebRTC class loader.");
    }
    return loader;
  }
}
