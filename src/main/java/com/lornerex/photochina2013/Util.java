/*
 * Blocking HTTP helpers for the app's web API, each building a POST to an endpoint held in static
 * fields of PhotoChinaApp and returning the raw response body as a String. Every call creates a
 * fresh DefaultHttpClient and performs network I/O on the calling thread, so callers such as
 * UpdateActivity run them inside an AsyncTask. On failure, most methods return the exception's
 * message in place of the body, while Login and hasPis return "". Callers therefore must parse the
 * result and handle text that is not a valid reply.
 */
package com.lornerex.photochina2013;

import android.content.Context;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Util {
	Context context;
	Util(Context _context){
		this.context = _context;
	}

	/**
	 * All filters travel in the URL path; the POST carries no body. For example, style 2, pc 1, mc
	 * 3, order 0, page 1 gives photolistapi + "style/2/pc/1/mc/3/order/0/p/1".
	 */
	public String GetPhotoList(int style, int pc, int mc, int order, int page,
			int uid) {
		String retSrc;
		try {
			String tlisturl = PhotoChinaApp.photolistapi + "style/" + style
					+ "/pc/" + pc + "/mc/" + mc + "/order/" + order + "/p/"
					+ page;

			// A positive uid replaces the style segment, so uid 5 with the same values gives
			// "uid/5/pc/1/mc/3/order/0/p/1". A uid of 0 or less keeps the style form.
			if (uid > 0) {
				tlisturl = PhotoChinaApp.photolistapi + "uid/" + uid + "/pc/"
						+ pc + "/mc/" + mc + "/order/" + order + "/p/" + page;
			}

			HttpPost request = new HttpPost(tlisturl);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);

			retSrc = EntityUtils.toString(httpResponse.getEntity());

		} catch (Exception e) {
			retSrc = e.getMessage();
		}

		return retSrc;
	}

	public String GetPostList(int photoid, int p) {
		String retSrc;
		try {
			// postapi is followed directly by the photo id and then "/p/" and the page number.
			String tlisturl = PhotoChinaApp.postapi + photoid + "/p/" + p;
			HttpPost request = new HttpPost(tlisturl);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);

			retSrc = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			retSrc = e.getMessage();
		}

		return retSrc;
	}
	
	/**
	 * Returns "" when the request fails, since the catch leaves retSrc at its initial value.
	 */
	public String Login(String username, String password) {
		String retSrc = "";
		try {
			String tlisturl = PhotoChinaApp.verapi + "getuserinfo.php";
			HttpPost request = new HttpPost(tlisturl);

			ThinMultipartEntity mpe = new ThinMultipartEntity();
			// Only the username is URL-encoded; the password is added as given.
			mpe.addPart("username", URLEncoder.encode(username));
			mpe.addPart("password", password);

			request.setEntity(mpe);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);

			retSrc = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
		}

		return retSrc;
	}
	
	/**
	 * Credentials and uid come from PhotoChinaApp's static fields instead of parameters, so they
	 * must be set (for example after Login) before this call. The score values and photoid are
	 * sent as the caller passes them.
	 */
	public String PostScore(String photoid, String scored, String score, String message) {
		String retSrc = "";
		try {
			String tlisturl = PhotoChinaApp.newpostapi;

			HttpPost request = new HttpPost(tlisturl);

			ThinMultipartEntity mpe = new ThinMultipartEntity();
			mpe.addPart("username", URLEncoder.encode(PhotoChinaApp.username));
			mpe.addPart("pw", PhotoChinaApp.password);
			mpe.addPart("message", URLEncoder.encode(message));
			mpe.addPart("uid", PhotoChinaApp.uid + "");
			mpe.addPart("scored", scored);
			mpe.addPart("score", score);
			mpe.addPart("photoid", photoid);

			request.setEntity(mpe);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);

			retSrc = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			retSrc = e.getMessage();
		}

		return retSrc;
	}
	
	/**
	 * hasNewVer, hasPis and getNewVerInfo post the installed version to the same script. They
	 * differ only in the "op" part: "isnew", "pic" or none.
	 */
	public String hasNewVer() {
		String retSrc;
		try {
			String tlisturl = PhotoChinaApp.verapi + "photochinaver.php";
			HttpPost request = new HttpPost(tlisturl);

			ThinMultipartEntity mpe = new ThinMultipartEntity();
			mpe.addPart("ver", PhotoChinaApp.ver);
			mpe.addPart("op", "isnew");
			request.setEntity(mpe);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);

			retSrc = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			retSrc = e.getMessage();
		}
		return retSrc;
	}

	public String hasPis() {
		String retSrc;
		retSrc = "";
		try {
			String tlisturl = PhotoChinaApp.verapi + "photochinaver.php";
			HttpPost request = new HttpPost(tlisturl);

			ThinMultipartEntity mpe = new ThinMultipartEntity();
			mpe.addPart("ver", PhotoChinaApp.ver);
			mpe.addPart("op", "pic");
			request.setEntity(mpe);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);

			retSrc = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
		}
		return retSrc;
	}

	/**
	 * UpdateActivity parses this reply as JSON with "hasnew", "ver" and, when hasnew is 1, "url"
	 * and "info".
	 */
	public String getNewVerInfo() {
		String retSrc;
		try {
			String tlisturl = PhotoChinaApp.verapi + "photochinaver.php";
			HttpPost request = new HttpPost(tlisturl);

			ThinMultipartEntity mpe = new ThinMultipartEntity();
			mpe.addPart("ver", PhotoChinaApp.ver);
			request.setEntity(mpe);

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(request);

			retSrc = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			retSrc = e.getMessage();
		}
		return retSrc;
	}
}
