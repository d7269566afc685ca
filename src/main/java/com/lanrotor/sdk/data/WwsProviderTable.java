/*
 * Contract constants shared by the DAO and the provider: the authority and base content URI, the
 * directory and item MIME types, the column names and the default ordering. The provider's query
 * uses DEFAULT_SORT_ORDER whenever the caller passes an empty sort order. Rows are addressed by
 * appending a numeric _id to CONTENT_URI.
 */
package com.lanrotor.sdk.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class WwsProviderTable implements BaseColumns {

	public static final String AUTHORITY = "com.lanrotor.sdk.provider.wwsdata";
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.lanrotor.sdk.provider.wwsdata/wws_sdk_data");
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/wwsSdkDatas";
	public static final String CONTENT_ITME_TYPE = "vnd.android.cursor.item/wwsSdkData";
	public static final String DEFAULT_SORT_ORDER = "modified DESC";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String USERNAME = "username";
	public static final String NICKNAME = "nickname";
	public static final String USERID = "userid";
	public static final String USERSEX = "usersex";
	public static final String AVATAR = "avatar";
	public static final String CREATEDDATE = "created";
	public static final String MODIFIEDDATE = "modified";

}
