/*
 * Builds and sends HTTP POST requests for user account operations: logging in, asking for a
 * username or password reset, and posting a purchase receipt to one of two subscription endpoints.
 * Each method creates a fresh ApiConfiguration from the given context and appends an endpoint path
 * to its base URI. It then fills a multipart form body, adds the configuration's default headers,
 * and hands the request, a response converter and the completion handler to the inherited
 * performRequest. Only the two receipt methods add a Basic Authorization header, and only when the
 * configuration reports credentials.
 */
package uk.co.calreno.passwordpig.networking;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.android.billingclient.api.Purchase;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import uk.co.calreno.passwordpig.activities.LoginActivity;

public class UserApiManager extends BaseApiManager
{
	/**
	 * Posts the username and master password as form fields. LoginResponseResponseConverter is
	 * handed to performRequest so the result reaching completionHandler is typed as LoginResponse;
	 * progressHandler may be null.
	 */
	public void login(String username, String password,Context context, @Nullable ProgressHandler progressHandler, OnCompletionHandler<LoginResponse> completionHandler)
	{
		ApiConfiguration apiConfiguration = new ApiConfiguration(context);

		Uri.Builder uriBuilder = Uri.parse(apiConfiguration.getBaseUri()).buildUpon();
		// appendEncodedPath adds the text without escaping, so the slash splits it into two path
		// segments under whatever path the base URI already has.
		uriBuilder.appendEncodedPath("app_users/login");

		Uri uri = uriBuilder.build();

		RequestBody requestBody;
		// The FORM type makes the body multipart/form-data, which is the encoding every method
		// here uses for its fields.
		MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

		requestBodyBuilder.addFormDataPart("username", username);
		requestBodyBuilder.addFormDataPart("master_password", password);

		requestBody = requestBodyBuilder.build();

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(uri.toString());

		requestBuilder.post(requestBody);

		Map<String,String> headerList = apiConfiguration.getDefaultHeaders();

		// addHeader appends rather than replaces, so a default header whose name is already on the
		// builder ends up sent twice.
		for ( Map.Entry<String,String> setMap : headerList.entrySet() ) {
			requestBuilder.addHeader(setMap.getKey(),setMap.getValue());
		}

		Request request = requestBuilder.build();

		performRequest(request, progressHandler, new LoginResponseResponseConverter(),completionHandler);
	}

	/**
	 * Sends the email address and security answer for every reset type; the username field is
	 * added only for a password reset.
	 */
	public void requestLoginInformationReset(LoginActivity.ResetType resetType, String emailAddress, String securityAnswer, String username, Context context, @Nullable ProgressHandler handler, OnCompletionHandler<SubscriptionInformation> completionHandler)
	{

		ApiConfiguration configuration = new ApiConfiguration(context);
		Uri.Builder uriBuilder = Uri.parse(configuration.getBaseUri()).buildUpon();
		uriBuilder.appendEncodedPath("app_users/security_question");
		Uri uri = uriBuilder.build();

		RequestBody requestBody;
		MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

		requestBodyBuilder.addFormDataPart("email_address", emailAddress);
		requestBodyBuilder.addFormDataPart("security_answer", securityAnswer);

		// USERNAME maps to username_reset, and every other value, PASSWORD included, maps to
		// password_reset.
		requestBodyBuilder.addFormDataPart("type_of_reset", resetType == LoginActivity.ResetType.USERNAME ? "username_reset" : "password_reset");
		if ( resetType == LoginActivity.ResetType.PASSWORD )
		{
			requestBodyBuilder.addFormDataPart("username", username);
		}

		requestBody = requestBodyBuilder.build();

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(uri.toString());

		requestBuilder.post(requestBody);

		Map<String,String> headerList = configuration.getDefaultHeaders();

		for ( Map.Entry<String,String> setMap : headerList.entrySet() ) {
			requestBuilder.addHeader(setMap.getKey(),setMap.getValue());
		}

		Request request = requestBuilder.build();

		performRequest(request, handler, new NullResponseConverter(), completionHandler);
	}

	/**
	 * Posts the purchase's original JSON as a Base64 receipt together with a fixed device field;
	 * SubscriptionInformationResponseConverter types the reply as SubscriptionInformation.
	 */
	public void subscribeOnServer(Purchase purchase, Context context, @Nullable ProgressHandler handler, OnCompletionHandler<SubscriptionInformation> completionHandler)
	{

		ApiConfiguration configuration = new ApiConfiguration(context);

		Uri.Builder uriBuilder = Uri.parse(configuration.getBaseUri()).buildUpon();
		uriBuilder.appendEncodedPath("app_users/subscribe_android");

		Uri uri = uriBuilder.build();

		RequestBody requestBody;
		MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

		try {
			requestBodyBuilder.addFormDataPart("device", "android");
			// The JSON is turned into UTF-8 bytes and then into Base64 with NO_WRAP, so the form
			// field is one line with no inserted line breaks.
			requestBodyBuilder.addFormDataPart("receipt-data", Base64.encodeToString(purchase.getOriginalJson().getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		requestBody = requestBodyBuilder.build();

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(uri.toString());

		requestBuilder.post(requestBody);

		// This header goes on before the default headers and only when credentials exist;
		// Credentials.basic yields "Basic " followed by the Base64 of username:password.
		if ( configuration.hasAuthorizationCredentials() )
		{
			requestBuilder.addHeader("Authorization", Credentials.basic(configuration.getAuthorizationUsername(),configuration.getAuthorizationPassword()));
		}

		Map<String,String> headerList = configuration.getDefaultHeaders();

		for ( Map.Entry<String,String> setMap : headerList.entrySet() ) {
			requestBuilder.addHeader(setMap.getKey(),setMap.getValue());
		}

		Request request = requestBuilder.build();

		performRequest(request, handler, new SubscriptionInformationResponseConverter(), completionHandler);


	}

	/**
	 * Builds the same request as subscribeOnServer, with the same fields, headers and converter;
	 * only the endpoint path is different.
	 */
	public void updateSubscriptionOnServer(Purchase purchase, Context context, @Nullable ProgressHandler handler, OnCompletionHandler<SubscriptionInformation> completionHandler)
	{

		ApiConfiguration configuration = new ApiConfiguration(context);

		Uri.Builder uriBuilder = Uri.parse(configuration.getBaseUri()).buildUpon();
		uriBuilder.appendEncodedPath("app_users/validate_receipt_android");

		Uri uri = uriBuilder.build();

		RequestBody requestBody;
		MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

		try {
			requestBodyBuilder.addFormDataPart("device", "android");
			requestBodyBuilder.addFormDataPart("receipt-data", Base64.encodeToString(purchase.getOriginalJson().getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		requestBody = requestBodyBuilder.build();

		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(uri.toString());

		requestBuilder.post(requestBody);

		if ( configuration.hasAuthorizationCredentials() )
		{
			requestBuilder.addHeader("Authorization", Credentials.basic(configuration.getAuthorizationUsername(),configuration.getAuthorizationPassword()));
		}

		Map<String,String> headerList = configuration.getDefaultHeaders();

		for ( Map.Entry<String,String> setMap : headerList.entrySet() ) {
			requestBuilder.addHeader(setMap.getKey(),setMap.getValue());
		}

		Request request = requestBuilder.build();

		performRequest(request, handler, new SubscriptionInformationResponseConverter(), completionHandler);
	}

}
