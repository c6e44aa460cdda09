package jp.gartenia.android.swipe_plus.cloud;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Makes a Dropbox client from the access token stored in "access-token".
 */
public class ClientFactory {

    public static DbxClientV2 createClient(String accessToken) {
        // The client identifier "swipe_plus" goes with each request. The token is passed on as
        // given.
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("swipe_plus").build();
        return new DbxClientV2(requestConfig, accessToken);
    }
}
