/*
 * Declares the storage server's REST endpoints for Retrofit, which turns each method into an HTTP
 * request wrapped in a Call that sends nothing until it is executed or enqueued. The interface
 * holds no session state. Calls that need a session take the token string as an X-Sds-Auth-Token
 * header argument on every invocation. getVersion, login, resetPassword and getAuthResources send
 * no header, the media-server calls send none, and the OAuth calls use the standard Authorization
 * header instead. Uploads span three calls tied together by the uploadId that createFileUpload
 * returns inside FileUpload. Bodies and results are the public-field classes of the model package.
 */
package eu.symevia.sds.rest;

import eu.symevia.sds.rest.model.AuthResources;
import eu.symevia.sds.rest.model.AuthToken;
import eu.symevia.sds.rest.model.ChangePasswordRequest;
import eu.symevia.sds.rest.model.CompleteFileUploadRequest;
import eu.symevia.sds.rest.model.CopyNodesRequest;
import eu.symevia.sds.rest.model.CreateDownloadShareRequest;
import eu.symevia.sds.rest.model.CreateFileUploadRequest;
import eu.symevia.sds.rest.model.CreateFolderRequest;
import eu.symevia.sds.rest.model.CreateRoomRequest;
import eu.symevia.sds.rest.model.DeleteNodeRequest;
import eu.symevia.sds.rest.model.DownloadShare;
import eu.symevia.sds.rest.model.DownloadToken;
import eu.symevia.sds.rest.model.FileKeyContainer;
import eu.symevia.sds.rest.model.FileUpload;
import eu.symevia.sds.rest.model.LoginRequest;
import eu.symevia.sds.rest.model.MissingFileKeys;
import eu.symevia.sds.rest.model.MoveNodesRequest;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.NodeList;
import eu.symevia.sds.rest.model.OAuthToken;
import eu.symevia.sds.rest.model.ResetPasswordRequest;
import eu.symevia.sds.rest.model.SetFileKeysRequest;
import eu.symevia.sds.rest.model.SoftwareVersionData;
import eu.symevia.sds.rest.model.SystemConfigList;
import eu.symevia.sds.rest.model.UpdateFileRequest;
import eu.symevia.sds.rest.model.UpdateFolderRequest;
import eu.symevia.sds.rest.model.UpdateRoomRequest;
import eu.symevia.sds.rest.model.UpdateUserAccountRequest;
import eu.symevia.sds.rest.model.UserAccount;
import eu.symevia.sds.rest.model.UserKeyPairContainer;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface SdsService {

    /**
     * Prefix shared by the REST endpoints; each annotation path joins it into a constant, e.g.
     * /api/v4/user/ping.
     */
    String API_PATH = "/api/v4";

    String AUTHORIZATION_HEADER = "X-Sds-Auth-Token";

    @GET(API_PATH + "/public/software/version")
    Call<SoftwareVersionData> getVersion();

    @POST(API_PATH + "/auth/login")
    Call<AuthToken> login(@Body LoginRequest loginRequest);

    /**
     * Call<Void> discards any response body, so the result is only the HTTP status of the
     * Response.
     */
    @POST(API_PATH + "/user/logout")
    Call<Void> logout(@Header(AUTHORIZATION_HEADER) String authHeader);

    /**
     * Sends only the token header and gets no body back, so the HTTP status is the whole answer.
     */
    @GET(API_PATH + "/user/ping")
    Call<Void> checkLogin(@Header(AUTHORIZATION_HEADER) String authHeader);

    @POST(API_PATH + "/auth/reset_password")
    Call<Void> resetPassword(@Body ResetPasswordRequest resetPasswordRequest);

    @GET(API_PATH + "/user/account")
    Call<UserAccount> getUserAccount(@Header(AUTHORIZATION_HEADER) String authHeader);

    @PUT(API_PATH + "/user/account")
    Call<UserAccount> updateUserAccount(@Header(AUTHORIZATION_HEADER) String authHeader, @Body UpdateUserAccountRequest updateUserAccountRequest);

    @DELETE(API_PATH + "/user/account/keypair")
    Call<Void> deleteUserKeyPair(@Header(AUTHORIZATION_HEADER) String authHeader);

    /**
     * The same keypair path is used with GET, POST and DELETE; UserKeyPairContainer is both this
     * response and the setUserKeyPair body.
     */
    @GET(API_PATH + "/user/account/keypair")
    Call<UserKeyPairContainer> getUserKeyPair(@Header(AUTHORIZATION_HEADER) String authHeader);

    @PUT(API_PATH + "/user/account/password")
    Call<Void> changePassword(@Header(AUTHORIZATION_HEADER) String authHeader, @Body ChangePasswordRequest changePasswordRequest);

    @POST(API_PATH + "/user/account/keypair")
    Call<Void> setUserKeyPair(@Header(AUTHORIZATION_HEADER) String authHeader, @Body UserKeyPairContainer userKeyPairContainer);

    /**
     * Retrofit inserts the Long via its string form, e.g. 42 gives /api/v4/nodes/42; a null id
     * makes Retrofit throw while building the request.
     */
    @GET(API_PATH + "/nodes/{node_id}")
    Call<Node> getNode(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("node_id") Long nodeId);

    @GET(API_PATH + "/nodes")
    Call<NodeList> getNodes(@Header(AUTHORIZATION_HEADER) String authHeader, @Query("parent_id") Long parentId, @Query("depth_level") Integer depthLevel, @Query(value = "filter", encoded = true) String filter, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @HTTP(method = "DELETE", path = API_PATH + "/nodes", hasBody = true)
    Call<Void> deleteNodes(@Header(AUTHORIZATION_HEADER) String authHeader, @Body DeleteNodeRequest deleteNodeRequest);

    @POST(API_PATH + "/nodes/folders")
    Call<Node> createFolder(@Header(AUTHORIZATION_HEADER) String authHeader, @Body CreateFolderRequest createFolderRequest);

    @POST(API_PATH + "/nodes/rooms")
    Call<Node> createRoom(@Header(AUTHORIZATION_HEADER) String authHeader, @Body CreateRoomRequest createRoomRequest);

    @PUT(API_PATH + "/nodes/rooms/{room_id}")
    Call<Node> updateRoom(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("room_id") Long roomId, @Body UpdateRoomRequest updateRoomRequest);

    @PUT(API_PATH + "/nodes/folders/{folder_id}")
    Call<Node> updateFolder(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("folder_id") Long folderId, @Body UpdateFolderRequest updateFolderRequest);

    /**
     * The path node id and the nodeIds array in the body are separate inputs; moveNodes below has
     * the same shape and differs only in the path suffix.
     */
    @POST(API_PATH + "/nodes/{node_id}/copy_to")
    Call<Node> copyNodes(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("node_id") Long nodeId, @Body CopyNodesRequest copyNodesRequest);

    @POST(API_PATH + "/nodes/{node_id}/move_to")
    Call<Node> moveNodes(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("node_id") Long nodeId, @Body MoveNodesRequest moveNodesRequest);

    /**
     * addFavorite returns the Node, whereas removeFavorite below returns only a status.
     */
    @POST(API_PATH + "/nodes/{node_id}/favorite")
    Call<Node> addFavorite(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("node_id") Long nodeId);

    @DELETE(API_PATH + "/nodes/{node_id}/favorite")
    Call<Void> removeFavorite(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("node_id") Long nodeId);

    /**
     * Same query handling as getNodes, with search_string added; null arguments drop out of the
     * URL.
     */
    @GET(API_PATH + "/nodes/search")
    Call<NodeList> searchNodes(@Header(AUTHORIZATION_HEADER) String authHeader, @Query("search_string") String searchString, @Query("parent_id") Long parentId, @Query("depth_level") Integer depthLevel, @Query(value = "filter", encoded = true) String filter, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * First step of an upload: the returned FileUpload carries the uploadId that uploadFile and
     * completeFileUpload put in their paths.
     */
    @POST(API_PATH + "/nodes/files/uploads")
    Call<FileUpload> createFileUpload(@Header(AUTHORIZATION_HEADER) String authHeader, @Body CreateFileUploadRequest createFileUploadRequest);

    /**
     * Retrofit writes the part header as form-data; name="<part name>", so the quotes embedded in
     * the name yield form-data; name="file"; filename="name.extension". That is a fixed
     * placeholder filename, whatever the file is really called. The RequestBody's content type and
     * bytes are sent as they are.
     */
    @Multipart
    @POST(API_PATH + "/nodes/files/uploads/{upload_id}")
    Call<Void> uploadFile(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("upload_id") String uploadId, @Part("file\"; filename=\"name.extension") RequestBody requestBody);

    /**
     * PUT on the same upload path closes the upload and returns the resulting Node.
     */
    @PUT(API_PATH + "/nodes/files/uploads/{upload_id}")
    Call<Node> completeFileUpload(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("upload_id") String uploadId, @Body CompleteFileUploadRequest completeFileUploadRequest);

    @POST(API_PATH + "/nodes/files/keys")
    Call<Void> setFileKeys(@Header(AUTHORIZATION_HEADER) String authHeader, @Body SetFileKeysRequest setFileKeysRequest);

    /**
     * A null fileId leaves file_id out of the query.
     */
    @GET(API_PATH + "/nodes/missingFileKeys")
    Call<MissingFileKeys> getMissingFileKeys(@Header(AUTHORIZATION_HEADER) String authHeader, @Query("file_id") Long fileId);

    @PUT(API_PATH + "/nodes/files/{file_id}")
    Call<Node> updateFile(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("file_id") Long fileId, @Body UpdateFileRequest updateFileRequest);

    /**
     * POST on the same downloads path as downloadFile; it returns a DownloadToken instead of the
     * file bytes.
     */
    @POST(API_PATH + "/nodes/files/{file_id}/downloads")
    Call<DownloadToken> getDownloadToken(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("file_id") Long fileId);

    @GET(API_PATH + "/nodes/files/{file_id}/downloads")
    @Streaming
    Call<ResponseBody> downloadFile(@Header(AUTHORIZATION_HEADER) String authHeader, @Header("Range") String rangeHeader, @Path("file_id") Long fileId);

    @GET(API_PATH + "/nodes/files/{file_id}/user_file_key")
    Call<FileKeyContainer> getFileKey(@Header(AUTHORIZATION_HEADER) String authHeader, @Path("file_id") Long fileId);

    @POST(API_PATH + "/shares/downloads")
    Call<DownloadShare> createDownloadShare(@Header(AUTHORIZATION_HEADER) String authHeader, @Body CreateDownloadShareRequest createDownloadShareRequest);

    @GET(API_PATH + "/config/settings")
    Call<SystemConfigList> getSystemConfig(@Header(AUTHORIZATION_HEADER) String authHeader);

    /**
     * HEAD returns only status and headers; width 100 and height 50 build
     * /mediaserver/image/{media_token}/100x50. No token header is sent here or by downloadImage.
     */
    @HEAD(MEDIA_SERVER_PATH + "/image/{media_token}/{width}x{height}")
    Call<Void> checkImage(@Path("media_token") String mediaToken, @Path("width") int width, @Path("height") int height);

    @GET(MEDIA_SERVER_PATH + "/image/{media_token}/{width}x{height}")
    Call<ResponseBody> downloadImage(@Path("media_token") String mediaToken, @Path("width") int width, @Path("height") int height);

    /**
     * Interface fields are implicitly static final constants, so the annotations above can use
     * this one even though it is declared later.
     */
    String MEDIA_SERVER_PATH = "/mediaserver";

    /**
     * Sends no token header, like getVersion, and returns AuthResources with its authTypes
     * entries.
     */
    @GET(API_PATH + "/auth/resources")
    Call<AuthResources> getAuthResources();

    /**
     * The OAuth endpoints sit outside API_PATH.
     */
    String OAUTH_PATH = "/oauth";

    /**
     * Form-encoded POST carrying grant_type and code as fields. The Authorization header takes a
     * ready-made value built by the caller.
     */
    @POST(OAUTH_PATH + "/token")
    @FormUrlEncoded
    Call<OAuthToken> getOAuthToken(@Header("Authorization") String basicAuthAuthorizationHeader, @Field("grant_type") String grantType, @Field("code") String code);

    /**
     * Same endpoint and header as getOAuthToken, but it sends refresh_token in place of code; in
     * both, grantType comes from the caller.
     */
    @POST(OAUTH_PATH + "/token")
    @FormUrlEncoded
    Call<OAuthToken> refreshOAuthToken(@Header("Authorization") String basicAuthAuthorizationHeader, @Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);
}
