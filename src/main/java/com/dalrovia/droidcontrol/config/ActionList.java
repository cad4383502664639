package com.dalrovia.droidcontrol.config;

import com.dalrovia.droidcontrol.config.expression.Expression;

import java.util.ArrayList;

/**
 * A list of actions that should be executed in order.
 */
public class ActionList
      extends ArrayList<ActionList.Action> {

   public static ActionList create() {
      return new ActionList();
   }

   /**
    * An action that will be executed during this activity.
    */
   public static abstract class Action {

      public abstract ActionType getType();
   }

   public enum ActionType {

      WRITE,
      PAUSE
   }

   /**
    * An action that writes a value to a control.
    */
   public static class WriteAction
         extends Action {

      private final DeviceControl address;
      private final Expression operation;

      /**
       * address must be non-null for toString to work.
       */
      public WriteAction(DeviceControl address, Expression op) {
         this.address = address;
         this.operation = op;
      }

      public DeviceControl getAddress() {
         return address;
      }

      public Expression getOperation() {
         return operation;
      }

      @Override
      public ActionType getType() {
         return ActionType.WRITE;
      }

      /**
       * Gives "W:" followed by the control key, for example "W:light1".
       */
      @Override
      public String toString() {
         return "W:" + address.getKey();
      }
   }

   /**
    * An action that will wait a specific time.
    */
   public static class PauseAction
         extends Action {

      private final int pauseMillis;

      /**
       * Zero is allowed and means no wait; negative values are rejected.
       */
      public PauseAction(int pauseMillis) {
         if (pauseMillis < 0)
            throw new IllegalArgumentException();

         this.pauseMillis = pauseMillis;
      }

      public int getPauseMillis() {
         return pauseMillis;
      }

      @Override
      public ActionType getType() {
         return ActionType.PAUSE;
      }

      @Override
      public String toString() {
         return "P:" + pauseMillis;
      }
   }
}
