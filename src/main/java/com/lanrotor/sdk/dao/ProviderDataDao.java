/*
 * Client-side access to the SDK login and user records held by the wws content provider. Writes go
 * through the context's ContentResolver: inserts target the table URI and updates target one row
 * URI built from its id. Reads collect every row into WwsProviderData objects. Each call opens and
 * finishes its own resolver operation, so no state is kept between calls. Resolver failures are
 * printed and swallowed, so callers never see an exception from the provider.
 */
package com.lanrotor.sdk.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrotor.sdk.data.WwsProviderData;
import com.lanrotor.sdk.data.WwsProviderTable;
import com.lanrotor.sdk.data.WwsProviderUserData;

import java.util.ArrayList;
import java.util.List;

public class ProviderDataDao {

	public ProviderDataDao() {
		super();
	}

	// 更新登陆数据
	public void updateWwsSdkProviderData(Context ctx, String ID, String key, WwsProviderUserData wwsProviderUserData) {
		// The provider's update does not stamp timestamps, so "modified" is set here; insert
		// leaves it to the provider.
		Long now = Long.valueOf(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put("modified", now);
		values.put("key", key);
		values.put("value", wwsProviderUserData.getLogok());
		values.put("userid", wwsProviderUserData.getUserId());
		values.put("username", wwsProviderUserData.getUserName());
		values.put("usersex", wwsProviderUserData.getSex());
		values.put("nickname", wwsProviderUserData.getNickName());
		values.put("avatar", wwsProviderUserData.getAvatar());
		// The provider only matches a numeric last segment, for example ".../wws_sdk_data/5"; any
		// other ID makes the provider throw, and the catch below swallows that.
		Uri CONTENT_URI_ID = Uri.parse("content://com.lanrotor.sdk.provider.wwsdata/"
				+ "wws_sdk_data/" + ID);
		try {
			ctx.getContentResolver().update(CONTENT_URI_ID, values, null,
					null);
		} catch (Exception e) {
			// A failed update is only printed, so the caller cannot tell whether any row changed.
			e.printStackTrace();
		}
	}

	// 设置登陆及用户数据
	public void setWwsSdkProviderData(Context ctx, String key,
			WwsProviderUserData wwsProviderUserData) {
		// "created" and "modified" are left out because the provider's insert fills both with the
		// same current time.
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", wwsProviderUserData.getLogok());
		values.put("userid", wwsProviderUserData.getUserId());
		values.put("username", wwsProviderUserData.getUserName());
		values.put("usersex", wwsProviderUserData.getSex());
		values.put("nickname", wwsProviderUserData.getNickName());
		values.put("avatar", wwsProviderUserData.getAvatar());
		try {
			ctx.getContentResolver().insert(WwsProviderTable.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing after the insert empties this local map; the resolver call has already finished
		// with it.
		values.clear();
	}

	// 获取登陆及用户数据
	public List<WwsProviderData> getWwsSdkProviderData(Context ctx) {
		String id = null;
		String key = null;
		String value = null;
		String userid = null;
		String username = null;
		String usersex = null;
		String nickname = null;
		String avatar = null;
		List<WwsProviderData> wwsSdkDatas = new ArrayList<WwsProviderData>();
		WwsProviderData sdkData = null;
		String[] columns = { "_id", "key", "value", "userid", "username", "usersex", "nickname", "avatar", "created",
				"modified" };
		Uri myUri = WwsProviderTable.CONTENT_URI;
		Cursor cur = null;
		try {
			// A null sort order makes the provider fall back to "modified DESC", so the list comes
			// back most recently modified first.
			cur = ctx.getContentResolver().query(myUri, columns, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the query threw or returned null, or the table is empty, the loop is skipped and an
		// empty list is returned.
		if (cur != null && cur.moveToFirst()) {
			do {
				id = null;
				key = null;
				value = null;
				userid = null;
				username = null;
				usersex = null;
				avatar = null;
				sdkData = new WwsProviderData();
				id = cur.getString(cur.getColumnIndex("_id"));
				key = cur.getString(cur.getColumnIndex("key"));
				value = cur.getString(cur.getColumnIndex("value"));
				userid = cur.getString(cur.getColumnIndex("userid"));
				username = cur.getString(cur.getColumnIndex("username"));
				usersex = cur.getString(cur.getColumnIndex("usersex"));
				nickname = cur.getString(cur.getColumnIndex("nickname"));
				avatar = cur.getString(cur.getColumnIndex("avatar"));

				// Each setter runs only for non-null columns, so a NULL column leaves that
				// WwsProviderData field at whatever its constructor gave it.
				if (id != null) {
					sdkData.setId(id);
				}
				if (key != null) {
					sdkData.setKey(key);
				}

				if (value != null) {
					sdkData.setValue(value);
				}

				if (userid != null) {
					sdkData.setUserID(userid);
				}

				if (username != null) {
					sdkData.setUserName(username);
				}
				if (usersex != null) {
					sdkData.setUserSex(usersex);
				}
				if (nickname != null) {
					sdkData.setNickName(nickname);
				}
				if (avatar != null) {
					sdkData.setAvatar(avatar);
				}

				wwsSdkDatas.add(sdkData);
			} while (cur.moveToNext());
		}
		// The cursor is closed only after every row has been copied, since the copied objects no
		// longer depend on it.
		if (cur != null) {
			cur.close();
		}

		return wwsSdkDatas;
	}

}
