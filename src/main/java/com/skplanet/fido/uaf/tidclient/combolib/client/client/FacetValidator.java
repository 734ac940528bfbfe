/*
 * Static helpers for FIDO UAF AppID and facet checks. They derive the calling app's facet ID from
 * its APK signing certificate and decide which AppID to use. Trusted facets are fetched by
 * following a limited number of authorized HTTPS redirects. A facet ID is then checked against the
 * version 1.0 entries of a TrustedFacetsList.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.FIDOException;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.util.IntentLogger;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacets;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacetsList;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FacetValidator
{
	public static String TAG = IntentLogger.getTag(FacetValidator.class);
	
	
	/**
	 * 
	 * appId 가 비었을것을 대비해서 
	 * callingPackage를 가져와서 
	 * 서명된 인증서값을 가져와서 hash된 app hash를 리턴한다 
	 * 
	 * @param fromActivity 
	 * @return 계산된 hashedAppId, 실패하면 null
	 */
	public static String getCallerAppIdHash(Activity fromActivity)
	{	
		// Chain: calling package, its uid, the first package of that uid, its first signature, the
		// X.509 certificate, then SHA-1 of the encoded certificate. Any exception along the way,
		// such as a null calling package when the activity was not started for a result, returns
		// null.
		try{
			String callingPakcageName = fromActivity.getCallingPackage();
			int callingUid = fromActivity.getPackageManager().getApplicationInfo(callingPakcageName, PackageManager.GET_SIGNATURES).uid;
			
			
			String[] packages = fromActivity.getPackageManager().getPackagesForUid(callingUid);
			if(packages == null){
				return null;
			}
			
			
			PackageInfo pi = fromActivity.getPackageManager().getPackageInfo(packages[0], PackageManager.GET_SIGNATURES);
			
			
		    byte[] cert = pi.signatures[0].toByteArray();
		    InputStream input = new ByteArrayInputStream(cert);
			
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(input);
			
			// A SHA-1 digest is 20 bytes, so Base64 without padding or wrapping gives 27
			// characters after the "android:apk-key-hash:" prefix.
			return "android:apk-key-hash:" +   Base64.encodeToString( MessageDigest.getInstance("SHA1").digest(c.getEncoded()), Base64.NO_PADDING | Base64.NO_WRAP );

		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * AppID를 검증하기 위한 함수
	 * 넘어온 app id 를 검사해서 "https" 가 없을경우에는 <b> android:apk-key-hash </b> 의 
	 * hashedAppId 형태로 넘어오는 것으로 검사한다   
	 * @param fromActivity 
	 * @param appID 
	 * @return appID
	 */
	public static String resolveAppId(Activity fromActivity, String appID)
	{
		// A null or empty appID becomes the caller's hash, which may itself be null. A non-https
		// appID equal to that hash, ignoring case, returns the computed hash, and anything else
		// returns appID unchanged.
		String callingAppHash = getCallerAppIdHash(fromActivity);
		if(appID == null || appID.isEmpty()){
			return callingAppHash;
		}else{
			if(! appID.contains("https") && callingAppHash != null && callingAppHash.equalsIgnoreCase(appID))
			{
				return callingAppHash;
			}else{
				return appID;
			}
		}
	}

	public static void fetchTrustedFacets(final String appID, final ResponseCallback callback)
	{
		// Starts the redirect count at zero for the first request.
		fetchTrustedFacets(appID, callback, 0);
	}

	private static void fetchTrustedFacets(final String appID, final ResponseCallback callback, final int redirects)
	{
		UrlFetcher trustedFacestsList = new UrlFetcher();
		
		trustedFacestsList.fetch(appID, new ResponseCallback()
		{
			@Override
			public void onResponse(int statusCode, Map<String, List<String>> headers, byte[] content)
			{
				// Codes below 300 or above 307, plus 304 and 306, go straight to the caller; only
				// 300–303, 305 and 307 are treated as redirects.
				if (statusCode < 300 || statusCode > 307 || statusCode == 304 || statusCode == 306)
				{
					callback.onResponse(statusCode, headers, content);
					return;
				}
				
				final int count = redirects + 1;
				// Trace: the first redirect gives count 1 and refetches with redirects=1, and so
				// on. A redirect seen at redirects=3 gives count 4 and fails, so at most three
				// redirects are followed.
				if (count > 3)
				{
					Log.e(ResponseCallback.TAG, "Too many(" + count + " times) redirect url.");
					FIDOException e = new FIDOException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
					callback.onError(e);
					return;
				}
				
				List<String> authorization = headers.get("FIDO-AppID-Redirect-Authorized");
				// The authorization header must hold an element exactly equal to "true"; if it is
				// missing, the facet is untrusted.
				if (authorization == null || authorization.contains("true") == false)
				{
					FIDOException e = new FIDOException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
					callback.onError(e);
					return;
				}
				
				List<String> location = headers.get("Location");
				if (location == null || location.size() == 0)
				{
					FIDOException e = new FIDOException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
					callback.onError(e);
					return;
				}
				// Only the first Location value is used, and it must start with "https", or the
				// error is INSECURE_TRANSPORT.
				if (location.get(0).startsWith("https") == false)
				{
					FIDOException e = new FIDOException(AuthenticatorStatus.INSECURE_TRANSPORT.getCode());
					callback.onError(e);
					return;
				}
				
				// Recurses with the original callback, so the final response or error always
				// reaches the first caller.
				fetchTrustedFacets(location.get(0), callback, count);
			}

			@Override
			public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] content)
			{
				callback.onFailure(statusCode, headers, content);
			}

			@Override
			public void onError(Throwable error)
			{
				callback.onError(error);
			}
			
		});
	}

	public static boolean isHttpsAppId(String appID)
	{
		return appID != null && appID.startsWith("https");
	}
	
	public static boolean isSameOrigin(String origin, String url){

		try {
			URI appid = new java.net.URI(origin);
			URI facitid = new java.net.URI(url);
			
			// checking format FIDO conformance 1.0
			String appidFormat = appid.getScheme() + appid.getHost() + appid.getPort();
			String facitidFormat = facitid.getScheme() + facitid.getHost() + facitid.getPort();
			
			if ( appidFormat.equalsIgnoreCase(facitidFormat) )
			{
				return true;
			}
			return false;
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 		Trusted Facetlist에 facetID가 포함되어 있는지 확인한다
	 * @param appID
	 * @param facetID
	 * @param trustedFacetsList
	 * @return 검증에 성공하면 True 
	 */
	public static boolean isValidatedFacetId(String appID, String facetID, TrustedFacetsList trustedFacetsList)
	{
		DebugLog.logChunked(TAG, "isValidatedFacetID :" + appID + " facetID : " + facetID);
		boolean isValidatedAppID = false;
		
		if (    trustedFacetsList != null 
			 && trustedFacetsList.getTrustedFacets() != null
			 && trustedFacetsList.getTrustedFacets().size() > 0 )
		{
			finish_loop:for (TrustedFacets trustedFacets : trustedFacetsList.getTrustedFacets())
			{
				if ( trustedFacets.getVersion().getMajor().shortValue() == 1 && trustedFacets.getVersion().getMinor().shortValue() == 0 )
				{// check version first
					try
					{
						// facetID is android apk hash
						if ( !FacetValidator.isHttpsAppId(facetID) )	
						{
							if ( trustedFacets.getIds().contains(facetID) )
							{
								isValidatedAppID = true;
								break finish_loop;
							}
						}
						else
						{
							for (String id : trustedFacets.getIds())
							{// if appID is web app application. FIDO web rule
								if ( id.startsWith("http://") ){
									continue;
								}
								if ( matchesAppId(appID, id) == false )
									continue;
								// check exact facet id
								if ( id.equals(facetID) )
								{
									isValidatedAppID = true;
									break finish_loop;
								}

							}
						}
					}
					catch (Exception e)
					{
						// for rule check
						throw new FIDOException(AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode());
					}
					
				}
			}

		}
		return isValidatedAppID;
	}

	public static boolean matchesAppId(String appId, String facetId)
	{
		Pattern pattern = Pattern.compile("(^https:\\/\\/)(?:([^.]+)\\.)?" + Pattern.quote(appId) + ".*$");
		return pattern.matcher(facetId).find();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original checked exception is thrown unchanged without a
		// throws clause. The RuntimeException return type lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}

}
