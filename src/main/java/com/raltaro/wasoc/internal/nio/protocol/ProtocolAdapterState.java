package com.raltaro.wasoc.internal.nio.protocol;

import java.io.Serializable;

/**
 * Holds the optional communication state of a ProtocolAdapter. It's a marker interface 
 * and a serializable data object, so the internal ProtocolAdapter must hold appended 
 * state information in a dedicated object that can be saved into a file. 
 * It is only used for recoverable connections, as a ProtocolAdapter is stateless in 
 * standard connections.
 *
 */
public interface ProtocolAdapterState extends Serializable {

   /**
    * Constant for a stateless protocol adapter.
    */
   public static final ProtocolAdapterState STATELESS = new ProtocolAdapterState(){
      // The constant is serialized with saved connection state, so a fixed serialVersionUID keeps
      // previously saved files readable.
      private static final long serialVersionUID = 1L;
      @Override
      public String toString() { return "STATELESS"; }
   };
}
