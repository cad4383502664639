package com.dalrovia.droidcontrol.config;

/**
 * Connection to IR devices.
 */
public class IrAddress
      extends HostConnection {

   /**
    * Type of the IR device.
    */
   public enum IrTransType {

      IRTRANS
   }

   private IrTransType irType;
   private int hardwareVersion;

   /**
    * Special label which identifies the learning function.
    */
   public static final CharSequence LEARN_LABEL = "LEARN";

   /**
    * type and hardwareVersion are stored without any range or null check.
    */
   public IrAddress(String id, String name, String host, int port,
         IrTransType type, int hardwareVersion) {
      super(ConnectionType.IR, id, name, host, port);
      setIrType(type);
      setHardwareVersion(hardwareVersion);
   }

   public IrTransType getIrType() {
      return irType;
   }

   public void setIrType(IrTransType irType) {
      this.irType = irType;
   }

   public int getHardwareVersion() {
      return hardwareVersion;
   }

   public void setHardwareVersion(int hardwareVersion) {
      this.hardwareVersion = hardwareVersion;
   }
}
