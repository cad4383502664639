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
   private int learnTimes;

   /**
    * Special label which identifies the learning function.
    */
   public static final CharSequence LEARN_LABEL = "LEARN";

   /**
    * type and learnTimes are stored without any range or null check.
    */
   public IrAddress(String id, String name, String host, int port,
         IrTransType type, int learnTimes) {
      super(ConnectionType.IR, id, name, host, port);
      setIrType(type);
      setLearnTimes(learnTimes);
   }

   public IrTransType getIrType() {
      return irType;
   }

   public void setIrType(IrTransType irType) {
      this.irType = irType;
   }

   public int getLearnTimes() {
      return learnTimes;
   }

   public void setLearnTimes(int learnTimes) {
      this.learnTimes = learnTimes;
   }
}
