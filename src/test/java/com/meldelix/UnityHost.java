package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.android.vending.billing.BillingStandInService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part for tests and the start example: what Unity receives, and the device. */
public final class UnityHost {

    /** Each message Unity received, as "object.method(message)", in order. */
    public static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The message part of each message Unity received on object.method. */
    public static List<String> messagesTo(String objectAndMethod) {
        List<String> messages = new ArrayList<String>();
        for (String message : messages()) {
            if (message.startsWith(objectAndMethod + "(")) {
                messages.add(message.substring(objectAndMethod.length() + 1, message.length() - 1));
            }
        }
        return messages;
    }

    /** Installs Google Play services on the device. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Adds a Google account holding a token for the scope. */
    public static void addGoogleAccount(String name, String scope, String token) {
        Account account = new Account(name, "com.google");
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, scope, token);
    }

    /** Makes the billing binder the device's Play billing service, as the Play Store would. */
    public static void installBillingService(IBinder billing) {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(BillingStandInService.BIND_ACTION).setPackage(BillingStandInService.PACKAGE);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = BillingStandInService.PACKAGE;
        resolveInfo.serviceInfo.name = BillingStandInService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(BillingStandInService.PACKAGE, BillingStandInService.class.getName()), billing);
    }

    /** The stand-in billing service's binder. */
    public static IBinder billingStandIn() {
        return Robolectric.buildService(BillingStandInService.class).create().get()
                .onBind(new Intent(BillingStandInService.BIND_ACTION));
    }
}
