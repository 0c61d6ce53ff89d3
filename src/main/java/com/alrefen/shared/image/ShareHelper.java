/*
 * Starts outside activities for sharing and navigation. It can send an image to one hard-coded app
 * package, launch that app, or open a profile link, the store page, a web page or this app's
 * system settings. Each share step falls back to a wider attempt when startActivity throws, ending
 * in a plain app launch. Success is reported as a boolean.
 */
package com.alrefen.shared.image;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public final class ShareHelper {
    public static final ShareHelper INSTANCE;

    public boolean shareToInstagram(Context context, File imageFile) {
        boolean res = false;

        try {
            // The authority is the package name plus ".fileprovider", matching the declared
            // provider; getUriForFile throws for a file outside its configured paths, which falls
            // through to the launch below.
            Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
            res = this.startShareIntent(context, "image/*", imageUri);
        } catch (Exception e) {
            timber.log.Timber.e(e);
            res = openInstagram(context);
        }

        return res;
    }

    /**
     * Tries three levels in turn: an explicit share component, then a chooser limited to the
     * package, then a plain launch. True means only that startActivity did not throw, not that the
     * share finished.
     */
    private boolean startShareIntent(Context context, String type, Uri photoUri) {
        Intent share = new Intent("android.intent.action.SEND");
        share.setClassName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");
        share.setType(type);
        share.putExtra("android.intent.extra.STREAM", (Parcelable)photoUri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        boolean shared;
        try {
            context.startActivity(share);
            shared = true;
        } catch (Exception e) {
            share = new Intent("android.intent.action.SEND");
            share.setPackage("com.instagram.android");
            share.setType(type);
            share.putExtra("android.intent.extra.STREAM", (Parcelable)photoUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(Intent.createChooser(share, (CharSequence)"Share to"));
                shared = true;
            } catch (Exception e1) {
                shared = openInstagram(context);
            }
        }

        return shared;
    }

    public boolean openInstagram(Context context) {
        return launchPackage(context, "com.instagram.android");
    }

    /**
     * Returns false when the package has no launch intent, when the intent does not resolve or
     * when starting it throws.
     */
    private boolean launchPackage(Context context, String packageNameString) {
        PackageManager pm = context.getPackageManager();

        try {
            Intent intent = pm.getLaunchIntentForPackage(packageNameString);
            if (intent == null) {
                return false;
            } else {
                intent.addCategory("android.intent.category.LAUNCHER");
                if (intent.resolveActivity(pm) != null) {
                    context.startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prefers the profile link restricted to the app package. If nothing resolves it, a plain VIEW
     * intent for the web profile is returned so a browser can handle it. The intent is only built
     * here, never started.
     */
    public Intent createOpenInstagramIntent(Context context) {
        Intent instagramIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://instagram.com/_u/exampleprofile"));
        instagramIntent.setPackage("com.instagram.android");
        if (!this.canResolveIntent(context, instagramIntent)) {
            instagramIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://instagram.com/exampleprofile"));
        }

        return instagramIntent;
    }

    private boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities in the DEFAULT category, which are the ones an
        // implicit startActivity can reach.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }

    public void openPlayStore(Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent("android.intent.action.VIEW", marketUri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists from API 21, so older devices get only the other two
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            timber.log.Timber.e(e);
            // Without a store app the market: URI fails, so the web store page is tried, and only
            // if something resolves it.
            intent = new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }

    }

    public void openDeveloperSite(Context context) {
        try {
            // Opens the page in a Custom Tab with a share item; any failure falls back to a plain
            // VIEW intent for the same address.
            new androidx.browser.customtabs.CustomTabsIntent.Builder().addDefaultShareMenuItem().build().launchUrl(context, Uri.parse("https://developer.example/"));
        } catch (Exception e) {
            timber.log.Timber.e(e);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("https://developer.example/"));
            context.startActivity(intent);
        }

    }

    public void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK allows a start from a non-activity context, and the other two flags keep the
        // settings screen out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    private ShareHelper() {
    }

    static {
        INSTANCE = new ShareHelper();
    }
}
