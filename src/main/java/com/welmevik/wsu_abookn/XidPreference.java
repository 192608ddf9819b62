/*
 * Saves login, device and terms-agreement cookie data in one private SharedPreferences file and
 * loads it back into static fields of Xidstory_main. put_main_value and put_cookie write the keys,
 * and get_main_value, get_cookie and add_cookie read the same keys to fill Xidstory_main's user
 * fields and cookie stores. add_cookie builds its second cookie from Xidstory_main.xidid, sitename
 * and studentgubun, so those must already be loaded, for example by get_main_value, before it
 * runs. The context is kept in a static field that all instances share.
 */
package com.welmevik.wsu_abookn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.PersistentCookieStore;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

public class XidPreference {
	private final String PREF_NAME = "com.welmevik.wsu_abookn";

	public static final String PREF_MAIN_VALUE_ID = "PREF_MAIN_VALUE_ID";
	public static final String PREF_MAIN_VALUE_PASS = "PREF_MAIN_VALUE_PASS";
	public static final String PREF_MAIN_VALUE_NAME = "PREF_MAIN_VALUE_NAME";
	public static final String PREF_MAIN_VALUE_REID = "PREF_MAIN_VALUE_REID";
	public static final String PREF_MAIN_VALUE_SGUBUN = "PREF_MAIN_VALUE_SGUBUN";// 학생:1
	public static final String PREF_MAIN_VALUE_DEPTNAME = "PREF_MAIN_VALUE_DEPTNAME";

	public static final String PREF_MAIN_VALUE_MACID = "PREF_MAIN_VALUE_MACID";
	public static final String PREF_MAIN_VALUE_MACNAME = "PREF_MAIN_VALUE_MACNAME";

	public static final String PREF_USER_AGREEMENT_COOKIE_NAME = "PREF_USER_AGREEMENT_COOKIE_NAME";// 약관동의
	public static final String PREF_USER_AGREEMENT_COOKIE_VALUE = "PREF_USER_AGREEMENT_COOKIE_VALUE";
	public static final String PREF_USER_AGREEMENT_COOKIE_DOMAIN = "PREF_USER_AGREEMENT_COOKIE_DOMAIN";
	public static final String PREF_USER_AGREEMENT_COOKIE_PATH = "PREF_USER_AGREEMENT_COOKIE_PATH";

	public static final String PREF_MAIN_VALUE_HYEAR = "PREF_MAIN_VALUE_HYEAR";
	public static final String PREF_MAIN_VALUE_HSEMESTER = "PREF_MAIN_VALUE_HSEMESTER";

	/**
	 * Static, so each new XidPreference replaces the context that every instance uses, and it must
	 * be set before any method is called.
	 */
	static Context mContext;

	public XidPreference(Context context) {
		mContext = context;
	}

	/**
	 * Each put overload opens the same file and calls commit(), which writes synchronously, so the
	 * value is stored when the call returns. A key must be read with the getValue overload of the
	 * same type.
	 */
	public void put(String key, String value) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void put(String key, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void put(String key, int value) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public String getValue(String key, String dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		// If the key holds a value of another type, getString throws ClassCastException, and the
		// default is returned instead.
		try {
			return pref.getString(key, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}

	public int getValue(String key, int dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		// A key stored as a String, for example by put_main_value, is not read here: getInt throws
		// and the default is returned.
		try {
			return pref.getInt(key, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}

	public boolean getValue(String key, boolean dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		try {
			return pref.getBoolean(key, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}

	// 정보저장.
	public void put_main_value(String xid, String xidpass, String xidname,
			String did, String studentgubun, String xiddeptnm,
			String macid, String macname) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// 비밀번호는 kisa로 암호화해서 저장하고, get_main_value가 복호화한다.
		String encpass = "";
		// If sencrypt throws, encpass stays empty and the empty string is stored as the password.
		try {
			encpass = new kisa().sencrypt(xidpass);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// All eight keys go through one editor and one commit, so they are written together.
		editor.putString(PREF_MAIN_VALUE_ID, xid);
		editor.putString(PREF_MAIN_VALUE_PASS, encpass);
		editor.putString(PREF_MAIN_VALUE_NAME, xidname);
		editor.putString(PREF_MAIN_VALUE_REID, did);
		editor.putString(PREF_MAIN_VALUE_SGUBUN, studentgubun);
		editor.putString(PREF_MAIN_VALUE_DEPTNAME, xiddeptnm);
		editor.putString(PREF_MAIN_VALUE_MACID, macid);
		editor.putString(PREF_MAIN_VALUE_MACNAME, macname);
		editor.commit();

	}

	// 사용자 정보 얻어오기
	public void get_main_value() {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);

		try {

			Xidstory_main.xidid = pref.getString(PREF_MAIN_VALUE_ID, "");
			// The stored string is passed through sdecrypt before it is assigned.
			Xidstory_main.xidpass = new kisa().sdecrypt(pref.getString(PREF_MAIN_VALUE_PASS, ""));
			Xidstory_main.xidname = pref.getString(PREF_MAIN_VALUE_NAME, "");
			Xidstory_main.did = pref.getString(PREF_MAIN_VALUE_REID, "");
			// A missing or non-numeric value makes parseInt throw, for example on the default "".
			// The empty catch then ends the method, so xiddeptnm, mac_id and mac_name keep their
			// earlier values while the fields above are already set.
			Xidstory_main.studentgubun = Integer.parseInt(pref.getString(
					PREF_MAIN_VALUE_SGUBUN, ""));
			Xidstory_main.xiddeptnm = pref.getString(PREF_MAIN_VALUE_DEPTNAME,
					"");
			Xidstory_main.mac_id = pref.getString(PREF_MAIN_VALUE_MACID, "");
			Xidstory_main.mac_name = pref.getString(PREF_MAIN_VALUE_MACNAME, "");

		} catch (Exception e) {

		}

	}

	// 약관동의 쿠키 저장하기
	public void put_cookie(String cookie_name, String cookie_value,
			String domain, String path) {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_USER_AGREEMENT_COOKIE_NAME, cookie_name);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_VALUE, cookie_value);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_DOMAIN, domain);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_PATH, path);
		editor.commit();
	}

	// 약관동의 쿠키 정보 얻어오기
	public void get_cookie() {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);

		try {

			// The cookie is built from the four strings saved by put_cookie, and any missing key
			// gives an empty string.
			BasicClientCookie cookie = new BasicClientCookie(pref.getString(
					PREF_USER_AGREEMENT_COOKIE_NAME, ""),
					pref.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));

			cookie.setValue(pref
					.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));
			cookie.setDomain(pref.getString(PREF_USER_AGREEMENT_COOKIE_DOMAIN,
					""));
			cookie.setVersion(0);
			cookie.setPath(pref.getString(PREF_USER_AGREEMENT_COOKIE_PATH, ""));

			// A new PersistentCookieStore object replaces myCookieStoremain on each call. An
			// exception before this point leaves the old object in place.
			Xidstory_main.myCookieStoremain = new PersistentCookieStore(
					mContext);
			Xidstory_main.myCookieStoremain.addCookie(cookie);

		} catch (Exception e) {

		}

	}

	// 약관동의 쿠키 값 추가
	public void add_cookie() {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREF_NAME, Activity.MODE_PRIVATE);

		try {

			BasicClientCookie cookie = new BasicClientCookie(pref.getString(
					PREF_USER_AGREEMENT_COOKIE_NAME, ""),
					pref.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));

			cookie.setValue(pref
					.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));
			cookie.setDomain(pref.getString(PREF_USER_AGREEMENT_COOKIE_DOMAIN,
					""));
			cookie.setVersion(0);
			cookie.setPath(pref.getString(PREF_USER_AGREEMENT_COOKIE_PATH, ""));

			// Unlike get_cookie, the agreement cookie goes into tempCookieStoremain, which then
			// also receives the client-type cookie.
			Xidstory_main.tempCookieStoremain = new PersistentCookieStore(
					mContext);
			Xidstory_main.tempCookieStoremain.addCookie(cookie);

			// 현재 시간 yyyyMMddHHmmss
			// 서비스이름, userid, client_type
			Date date = new Date();
			// Locale.KOREA only fixes the formatting symbols. The time comes from the device's
			// default time zone, giving a 14-character digit string.
			SimpleDateFormat CurTimeFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss", Locale.KOREA);
			String strCurTime = CurTimeFormat.format(date);

			// 현재 시간 문자열을 뒤집음
			StringBuffer sbReverseTime = new StringBuffer();
			int len = strCurTime.length();
			// Walks from the last character to the first. For "0123", len goes 4→3 and appends
			// "3", then "2", "1", "0", giving "3210".
			while (len > 0) {
				len--;
				sbReverseTime.append(strCurTime.substring(len, len + 1));
			}
			String strReverseTime = sbReverseTime.toString();

			// A studentgubun of 1 gives STUDENT, and any other value gives the second label.
			String client_info = Xidstory_main.studentgubun == 1 ? "STUDENT"
					: "PROFFESOR";

			// 뒤집은 현재시간 + 아이디 + 서비스명 + 클라이언트 정보 + 현재시간
			String encryptValue = strReverseTime + "," + Xidstory_main.xidid + ","
					+ Xidstory_main.sitename + "," + client_info + ","
					+ strCurTime;

			// If sencrypt throws, the empty catch ends the method, and the agreement cookie
			// already added to tempCookieStoremain stays there.
			String encStr = new kisa().sencrypt(encryptValue);

			// The client-type cookie uses the same stored domain and path as the agreement cookie,
			// so both are sent to the same requests.
			BasicClientCookie cookie2 = new BasicClientCookie(
					"xidstory_client_type", encStr);
			cookie2.setValue(encStr);
			cookie2.setDomain(pref.getString(PREF_USER_AGREEMENT_COOKIE_DOMAIN,
					""));
			cookie2.setVersion(0);
			cookie2.setPath(pref.getString(PREF_USER_AGREEMENT_COOKIE_PATH, ""));
			Xidstory_main.tempCookieStoremain.addCookie(cookie2);

		} catch (Exception e) {

		}

	}

}
