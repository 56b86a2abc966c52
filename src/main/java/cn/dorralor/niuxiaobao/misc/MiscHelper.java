/*
 * Static helpers shared across the app. They build ordered request parameters, cancel uploads held
 * in view tags, and open the two SharedPreferences files, including the store id kept in the
 * account's file. They also do AES text encryption, build a confirm dialog, control the soft
 * keyboard, parse and store image URL lists, and handle the start picture that
 * downloadStartPicture saves and loadStartPicture reads. Nothing is kept between calls except what
 * is written to preferences or the files directory. saveStoreId and getStoreId depend on
 * Account.getInstance() already holding a tel.
 */
package cn.dorralor.niuxiaobao.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.account.Account;
import cn.dorralor.niuxiaobao.home.ShopFragment;
import cn.dorralor.niuxiaobao.shop.Shop;
import cn.dorralor.niuxiaobao.upload.PictureUploader;
import cn.dorralor.niuxiaobao.upload.VideoUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class MiscHelper {
    // Fixed key and IV: the same text always gives the same cipher text, which LoginActivity
    // relies on when it compares the saved account with the new one.
    private static final byte[] AES_KEY = "k3Sb0uP6iS0jT2qH".getBytes();
    private static final byte[] AES_IV = "Q8r2Zt6Yc1Nw4Hs0".getBytes();

    /**
     * File name under getFilesDir() shared by downloadStartPicture and loadStartPicture; the
     * download first goes to this name plus .tmp.
     */
    private static final String START_PICTURE = "start_picture";

    /**
     * Keys and values alternate: buildLinkedMap("tel", tel, "vcode", code).
     */
    public static LinkedHashMap<String, String> buildLinkedMap(String... keysAndValues) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        // The i + 1 bound drops a trailing key that has no value: buildLinkedMap("a", "1", "b")
        // gives {a=1}. A repeated key keeps its first position but takes its last value.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Cancels the upload that each view's tag holds while it runs (a PictureUploader or a
     * VideoUploader); other tags are left as they are.
     */
    public static void cancelUploads(View... views) {
        for (View view : views) {
            // A view without a tag gives null, which matches neither instanceof, so it is skipped.
            Object tag = view.getTag();
            if (tag instanceof PictureUploader) {
                ((PictureUploader) tag).cancel();
            } else if (tag instanceof VideoUploader) {
                ((VideoUploader) tag).cancel();
            }
        }
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The app-wide file: saved account and password, sms_time, home banners, region sync time.
     */
    public static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * The file named after the account's tel, the same one Account reads.
     */
    public static SharedPreferences getAccountPreferences(Context context, String tel) {
        return context.getSharedPreferences(tel, Context.MODE_PRIVATE);
    }

    public static void saveStoreId(Context context, String storeId) {
        // The logged-in account's tel picks the file, so each account has its own store id.
        getAccountPreferences(context, Account.getInstance().tel).edit().putString("store_id", storeId).apply();
    }

    public static String getStoreId(Context context) {
        // Null until saveStoreId has run for this same tel.
        return getAccountPreferences(context, Account.getInstance().tel).getString("store_id", null);
    }

    private static Cipher aesCipher(int mode) throws Exception {
        // CBC with PKCS5Padding always pads to the next multiple of 16 bytes: 5 bytes of UTF-8
        // give 16 bytes of cipher text, and 16 bytes give 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A new Cipher on every call, so encryption and decryption share no state across calls or
        // threads.
        cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
        return cipher;
    }

    /**
     * Base64 text of the AES cipher text; null when it fails.
     */
    public static String encryptAes(String text) {
        try {
            // A null text throws inside the try, so it also comes back as null.
            byte[] data = aesCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encryptAes; null when the text was not made by it.
     */
    public static String decryptAes(String text) {
        try {
            // Bad Base64 or padding that does not check out throws here and ends as null.
            byte[] data = aesCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Not shown yet; the caller sets the listener of R.id.ok and shows it. Back does not close it.
     */
    public static Dialog createConfirmDialogNoCancel(Context context, String title, String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog_confirm layout must hold tv_title, tv_message and ok, because the lookups
        // below and the caller's listener use those ids.
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * True when the current store's certificate has passed review, else a toast and false.
     */
    public static boolean checkStoreAuthorized(Context context) {
        // Reads the static shop that ShopFragment holds; while it is still null the store counts
        // as not authorized.
        Shop shop = ShopFragment.shop;
        // Any pass status other than exactly on, including null, fails.
        if (shop != null && "on".equals(shop.getPassStatus())) {
            return true;
        }
        showToast(context, "门店尚未通过实名认证");
        return false;
    }

    /**
     * img_json is a JSON array of URLs; anything else gives an empty list.
     */
    public static ArrayList<String> parseImageList(String json) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // Text that does not parse as an array throws JSONException and leaves the list empty.
            // Entries that are not strings are added in their string form.
            JSONArray ary = new JSONArray(json);
            for (int i = 0; i < ary.length(); i++) {
                list.add(ary.optString(i));
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public static JSONArray toImageJsonArray(List<String> images) {
        // The toString() of this array is text that parseImageList reads back into the same list.
        return new JSONArray(images);
    }

    /**
     * 13812345678 gives 138****5678.
     */
    public static String maskPhoneNumber(String tel) {
        // Fewer than 7 characters come back unchanged. With exactly 7, as in 1234567, the result
        // is 123****4567, which still shows every digit.
        if (tel == null || tel.length() < 7) {
            return tel;
        }
        return tel.substring(0, 3) + "****" + tel.substring(tel.length() - 4);
    }

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    public static void hideSoftInput(Activity activity) {
        // The decor view's token closes the keyboard whichever view holds the focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Posted, so a view that has just been made visible and focused is attached first.
     */
    public static void showSoftInput(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Downloads on a pool thread into a temporary file, renamed when complete, so
     * loadStartPicture never reads half a picture.
     */
    public static void downloadStartPicture(Context context, String url) {
        final File picture = new File(context.getFilesDir(), START_PICTURE);
        final File temp = new File(context.getFilesDir(), START_PICTURE + ".tmp");
        // Only a File result renames the temp file; any other result leaves the previous start
        // picture in place.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Downloader(url, temp) {
            @Override
            protected void onResult(Object result) {
                if (result instanceof File) {
                    temp.renameTo(picture);
                }
            }
        });
    }

    /**
     * The saved start picture, or null when there is none.
     */
    public static Bitmap loadStartPicture(Context context) {
        File file = new File(context.getFilesDir(), START_PICTURE);
        if (!file.exists()) {
            return null;
        }
        // decodeFile gives null for a file it cannot read, so callers see null in that case too.
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Kept as a JSON array under home_banner.
     */
    public static void saveHomeBanner(Context context, List<String> urls) {
        // apply() writes to disk in the background; reads in this process see the new value at
        // once.
        getAppPreferences(context).edit().putString("home_banner", new JSONArray(urls).toString()).apply();
    }
}
