/*
 * Talks to the licensing server over HTTP. fetchLicense sends the hardware id to the login action
 * and checks the XML reply for an error. It then calls refreshLicenses, which reads the resume
 * action's JSON into a License holding the version limits and the matching purchase. The resulting
 * Account is kept in user, and refreshLicenses asks for account licenses only when that account
 * has a user id. sendEmail posts a form to a mail script and checks an XML status, and every
 * public method is synchronized.
 */
package com.sytenor.common.net.license;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.commons.lang3.StringUtils;

import android.util.Base64;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sytenor.common.net.ApiClient;
import com.sytenor.common.net.NetworkException;

public class LicenseApi extends ApiClient {

	/**
	 * Query strings appended to the base URL; resolveUrl replaces each $app$ token with appName.
	 */
	private static String loginUrlFormat = "?page=User&action=Login&app=$app$";
	private static String markLoggedUrl = "?page=User&action=MarkLogged&app=$app$";
	private static String licensesUrl = "?page=User&action=GetLicenses";
	private static String resumeUrl =  "?page=User&action=Resume&app=$app$";
	private static String propertyUrl =  "?page=Property";
	private static String emailScript = "Email.php";

	private String appName;
	/**
	 * Created once and reused on every call; only synchronized methods use them, so calls never
	 * share them at the same time.
	 */
	private DocumentBuilder documentBuilder;
	private XPath xpath;
	private Account user = null;

	public LicenseApi(String baseUrl, String appName) {
		super(baseUrl);
		this.appName = appName;
		try {
			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		xpath = XPathFactory.newInstance().newXPath();
	}

	/**
	 * Parses the server's "yyyy-MM-dd HH:mm:ss" text in the default time zone with US date
	 * symbols. Any other shape becomes a NetworkException that names the text.
	 */
	private Calendar parsePurchaseDate(String date) throws NetworkException {
		Calendar purchased = Calendar.getInstance();

		DateFormat purchasedDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd' 'HH:mm:ss", new DateFormatSymbols(Locale.US));
		try {
			purchased.setTime(purchasedDateFormat.parse(date));
		} catch (ParseException e) {
			throw new NetworkException("Could not parse 'purchased on' date: "
					+ date);
		}
		return purchased;
	}

	@Override
	protected String resolveUrl(String scriptName) {
		// Replaces every $app$ with appName. For app "X", "?page=User&action=Resume&app=$app$"
		// becomes the base URL followed by "?page=User&action=Resume&app=X". Names without the
		// token, such as the mail script, pass through unchanged.
		return this.baseUrl + StringUtils.replace(scriptName, "$app$", this.appName);
	}

	public synchronized Account fetchLicense(String hardwareId, Integer hadrwareDaysLicensed) throws NetworkException {

		// The hardware id is URL-encoded because it goes into the query string; the day count is
		// added only when the caller passes one.
		String url = resolveUrl(this.loginUrlFormat) + "&hardwareId="
				+ URLEncoder.encode(hardwareId);
		
		if(hadrwareDaysLicensed != null){
			url +="&hardwareIdDaysLicensed=" +hadrwareDaysLicensed.toString();			
		}

		String response = execute(new HttpGet(url));

		try {
			Document doc = documentBuilder
					.parse(new InputSource(new StringReader(response)));
			doc.normalize();

			// Evaluated against the document, this matches only a root element with exactly this
			// name.
			Node responseNode = (Node) this.xpath.evaluate("responce", doc,
					XPathConstants.NODE);
			if (responseNode == null) {
				throw new NetworkException("No 'response' node found.");
			}

			Node errorNode = (Node) this.xpath.evaluate("error", responseNode,
					XPathConstants.NODE);
			if (errorNode != null) {
				// The server writes line breaks as the literal "#13#10", turned here into a blank
				// line. The catch below rewraps this exception, and the message survives.
				String errorMessage = ((Attr) errorNode.getAttributes()
						.getNamedItem("message")).getValue().replace("#13#10",
						"\n\n");
				throw new NetworkException(errorMessage);
			}

			// The account is always a trial one, whatever the reply holds. It is stored before
			// refreshLicenses runs, so that call sees isTrial and leaves out user_id.
			this.user = new Account();
			this.user.setUserId(null);
			this.user.setUserName("Trial User");
			this.user.setEmail("");
			this.user.setHardwareId(null);
			License license = refreshLicenses(hardwareId);
			// refreshLicenses returns null when the JSON could not be read, for example when
			// minVersion is missing.
			if (license == null) {
				throw new NetworkException("Connection problem during refresh.");
			}
			this.user.setLicense(license);
			return this.user;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkException(e);
		}
	}

	public synchronized void sendEmail(
			String toAddress,
			String subject,
			String message, 
			boolean isPlainText) throws NetworkException {
		
		String url = resolveUrl(this.emailScript);
		
		HttpPost request = new HttpPost(url);
		
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("auth", "AUTH_TOKEN_PLACEHOLDER"));

		String account = "notify@mailer.example";
		nameValuePairs.add(new BasicNameValuePair("account", account));
		nameValuePairs.add(new BasicNameValuePair("to", toAddress));
		nameValuePairs.add(new BasicNameValuePair("subject", subject));
		
		nameValuePairs.add(new BasicNameValuePair("content", "Content-type: text/html; charset=iso-8859-1"));
		nameValuePairs.add(new BasicNameValuePair("from", "Classifieds Searcher Mobile <" + account + ">"));
		// The body is sent Base64-encoded, and messageBase64Encoded tells the script to decode it.
		// getBytes uses the platform default charset.
		nameValuePairs.add(new BasicNameValuePair("message", Base64.encodeToString(message.getBytes(), Base64.DEFAULT)));
		nameValuePairs.add(new BasicNameValuePair("messageBase64Encoded", "yes"));
		
		nameValuePairs.add(new BasicNameValuePair("isPlainTextOnly", 
				isPlainText ? "yes" : "no"
		));
		
		try {
			request.setEntity( new UrlEncodedFormEntity(nameValuePairs,
					"UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			throw new NetworkException(e1);
		}
		
		String response = execute(request);
		try {
			Document doc = documentBuilder
					.parse(new InputSource(new StringReader(response)));
			doc.normalize();
			// Success requires the root's status attribute to be exactly "ok", and otherwise msg
			// explains the failure. A missing attribute reads as empty, so it counts as a failure.
			if (!doc.getDocumentElement().getAttribute("status").equals("ok")) {
				throw new NetworkException("Send email failed: " +doc.getDocumentElement().getAttribute("msg"));
			}
		} catch (Exception e) {
			throw new NetworkException(e);
		}
	}
	
	public synchronized License refreshLicenses(String hardwareId)
			throws NetworkException {

		// The two name parameters tell the server which keys hold the Android version limits.
		String url = resolveUrl(this.resumeUrl) + "&hardwareId="
				+ URLEncoder.encode(hardwareId)
				+ "&versionMinName=versionMinAndroid&versionRecommendedName=versionRecommendedAndroid";
		
		// Account licenses are requested only for a signed-in user; fetchLicense always creates a
		// trial account, so calls made through it skip this branch.
		if (this.user != null && !this.user.isTrial()) { // logged in
			url += "&user_id=" + this.user.getUserId()
					+ "&getLicenses=t";
		} else {
			System.out.print("asd");
		}
		
		String response = execute(new HttpGet(url));

		JSONObject jobFound;
		try {
			jobFound = new JSONObject(response);

			License license = new License();
			// Both version keys are required. A missing one raises JSONException, and the method
			// returns null.
			license.setMinVersion(jobFound.getInt("minVersion"));
			license.setRecommendedVersion(jobFound
					.getInt("recommendedVersion"));

			if (jobFound.has("licenses")) {
				JSONArray licenses = jobFound.getJSONArray("licenses");
				for (int i = 0; i < licenses.length(); ++i) {
					JSONObject lic = licenses.getJSONObject(i);
					String productName = lic.getString("product");
					// Entries for other products are skipped. When several entries match, each one
					// overwrites the last, so the final match in the array wins.
					if (productName.equals(Purchase.product)) {

						Calendar purchaseDate = this
								.parsePurchaseDate(lic.getString("purchased_on"));
						int freeDaysPurchased = lic.getInt("purchased_days");
						String status = lic.getString("status");
						license.setPurchase(new Purchase(productName,
								purchaseDate, freeDaysPurchased, status));
					}
				}
			}
			
			if ( !jobFound.isNull("hadrwareDaysUsed")){
				// When licenses is absent, isHadrwareLicensed must also be present, or getBoolean
				// throws and the method returns null.
				license.setHardwareDaysUsed(jobFound.getInt("hadrwareDaysUsed"));
				
				// hardware licensed without account licenses: mark the purchase status as "2"
				if ( !jobFound.has("licenses")  &&  jobFound.getBoolean("isHadrwareLicensed")){
					// With no licenses key, this changes the default purchase created by License.
					license.getPurchase().setStatus("2");
				}
				
			}
			return license;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}


	}
}
