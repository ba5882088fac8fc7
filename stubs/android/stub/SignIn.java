// Stand-in for the sign-in screen the first commit lacks: signs the seeded user in at the given
// server (the chat backend stand-in, stubs/server, in runs and tests) with the seeded credentials
// and stores the session, so that MainActivity starts signed in.
package stub;

import android.content.Context;

import com.belrolin.mvp.data.db.CommonData;
import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse;
import com.belrolin.mvp.retrofit.RestClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class SignIn {
    public static final String EMAIL = "alice@example.com";
    public static final String PASSWORD = "alice-pass";

    /** Synchronous; throws when the server refuses or can't be reached. */
    public static FcCommonResponse signIn(Context context, String serverUrl) throws IOException {
        com.belrolin.mvp.fugudatabase.CommonData.init(context);
        com.belrolin.mvp.fugudatabase.CommonData.setOCServerUrl(serverUrl);
        Map<String, String> params = new HashMap<>();
        params.put("email", EMAIL);
        params.put("password", PASSWORD);
        Response<FcCommonResponse> response = RestClient.getApiInterface().userLogin(1, 319, params).execute();
        if (!response.isSuccessful() || response.body() == null)
            throw new IOException("Sign-in refused: HTTP " + response.code() + " "
                    + (response.errorBody() == null ? "" : response.errorBody().string()));
        CommonData.setCommonResponse(response.body());
        CommonData.setCurrentSignedInPosition(0);
        return response.body();
    }
}
