package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;

/**
 * Connects a socket on another thread; an IOException is kept in failure instead of thrown.
 */
abstract class ConnectTaskBase implements Runnable {

  private volatile Socket socket;
  volatile IOException failure;

  protected void setSocket(Socket socket) {
    this.socket = socket;
  }

  protected Socket getSocket() {
    return socket;
  }

  public abstract void connect() throws IOException;

  public void run() {
    try {
      connect();
    } catch (IOException e) {
      failure = e;
    }
  }
}
