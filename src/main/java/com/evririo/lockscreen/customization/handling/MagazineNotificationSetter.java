/*
 * Handles MAGAZINE_SDK_NOTIFICATION_FOR_START setters. The parsed notification is marked with the
 * setter's enabled flag and name, saved to the notification database, and expired notifications
 * are then deleted.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.mznotifications.MagazineNotification;
import com.evririo.lockscreen.mznotifications.NotificationDatabase;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.common.collect.Lists;

import java.util.concurrent.ExecutionException;

public class MagazineNotificationSetter extends BaseSetter<MagazineNotification> {

   private NotificationDatabase magazineManager;

   public MagazineNotificationSetter(NotificationDatabase magazineManager) {
      super(MagazineNotification.class, "MAGAZINE_SDK_NOTIFICATION_FOR_START");

      this.magazineManager = magazineManager;
   }

   @Override
   protected void apply(@NonNull final MagazineNotification notification,
                        @NonNull final GeneralSetter setter) throws ExecutionException {
      // The enabled flag and name are copied onto the notification inside the posted task, so both
      // are set before the save in that same task.
      ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            notification.setEnabled(setter.isEnable());
            notification.setSetterName(setter.getName());

            magazineManager.saveNotifications(Lists.newArrayList(notification));
         }
      });

      // Runs on the calling thread at once, not after the posted save, so the two database calls
      // have no fixed order between them.
      magazineManager.deleteExpiredNotifications();
   }
}
