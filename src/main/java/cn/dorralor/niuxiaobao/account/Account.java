/*
 * Keeps the signed-in user's profile in one process-wide instance, loaded from a SharedPreferences
 * file named after the account string. getInstance reads that account string from the app
 * preferences and decrypts it with MiscHelper.decryptAes before building the instance. update
 * writes back only the values that changed, into the file named by tel.
 */
package cn.dorralor.niuxiaobao.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.dorralor.niuxiaobao.App;
import cn.dorralor.niuxiaobao.misc.MiscHelper;

public class Account {
	public static Account instance;

	public String accountId;
	public String userName;
	public String tel;
	public String role;
	public String avatar;
	public boolean leader;

	public Account(String acc) {
		SharedPreferences sp = App.instance.getSharedPreferences(acc, Context.MODE_PRIVATE);
		accountId = sp.getString("id", "no_id");
		userName = sp.getString("name", null);
		tel = sp.getString("tel", null);
		role = sp.getString("role", "员工");
		avatar = sp.getString("avatar", null);
		// tel is forced to equal the account string because update opens the preferences file by
		// tel. If they differed, updates would land in a different file than the constructor
		// reads.
		if(!acc.equals(tel)){
			sp.edit().putString("tel", tel = acc).apply();
		}
		leader = sp.getBoolean("leader", false);
	}

	public static Account getInstance() {
		if (instance == null) {
			SharedPreferences sp = MiscHelper.getAppPreferences(App.instance);
			String acc = sp.getString("account", null);
			// With no stored account, a fixed default account string is used, so a preferences
			// file still backs the instance.
			if (acc == null) {
				acc = "00000000000";
			} else {
				acc = MiscHelper.decryptAes(acc);
			}
			instance = new Account(acc);
		}
		return instance;
	}

	/**
	 * Each argument is applied only if it is non-null, non-empty and differs from the current
	 * value. One editor is created on the first change and applied once at the end, so a call that
	 * changes nothing writes nothing.
	 */
	public void update(String id, String name, String role, String ava, boolean leader) {
		SharedPreferences sp = App.instance.getSharedPreferences(tel, Context.MODE_PRIVATE);
		Editor editor = null;
		if (id != null && id.length() > 0 && !id.equals(accountId)) {
			editor = sp.edit();
			editor.putString("id", accountId = id);
		}
		if (name != null && name.length() > 0 && !name.equals(userName)) {
			if (editor == null)
				editor = sp.edit();
			editor.putString("name", userName = name);
		}
		if (role != null && role.length() > 0 && !role.equals(this.role)) {
			if (editor == null)
				editor = sp.edit();
			editor.putString("role", this.role = role);
		}
		if (ava != null && ava.length() > 0 && !ava.equals(avatar)) {
			if (editor == null)
				editor = sp.edit();
			editor.putString("avatar", avatar = ava);
		}
		// XOR is true only when the stored and new flags differ; for example, false ^ true writes
		// the new flag, while true ^ true skips it.
		if (this.leader ^ leader) {
			if (editor == null)
				editor = sp.edit();
			editor.putBoolean("leader", this.leader = leader);
		}
		if (editor != null) {
			editor.apply();
		}
	}

}
