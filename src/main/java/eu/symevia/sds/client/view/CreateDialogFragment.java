/*
 * Presents a bottom sheet of six create and upload actions. A tap goes to the matching
 * CreateDialogListener method of the host activity, and then the sheet closes. The caller must
 * supply arguments holding a flag that decides whether the create-room action is shown.
 */
package eu.symevia.sds.client.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.symevia.sds.client.R;

public class CreateDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    public static final String BUNDLE_KEY_SHOW_CREATE_ROOM_VIEW = "show_create_room_view";

    private CreateDialogListener mListener;

    public interface CreateDialogListener {

        void onCreateRoom();

        void onCreateFolder();

        void onUploadFile();

        void onUploadPhoto();

        void onUploadVideo();

        void onTakePhoto();

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle arguments = getArguments();
        // No factory method exists here, so callers must set the arguments bundle themselves;
        // without it the sheet fails while creating its view.
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        // A missing key reads as false, which hides the create-room action.
        boolean showCreateRoomAction = arguments.getBoolean(BUNDLE_KEY_SHOW_CREATE_ROOM_VIEW);

        try {
            // A host activity that lacks the interface fails here with a message naming the
            // interface.
            mListener = (CreateDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement " + CreateDialogListener.class.getName() + "!");
        }

        View view = inflater.inflate(R.layout.dialog_create, container);

        View viewCreateRoom = view.findViewById(R.id.view_create_room);
        viewCreateRoom.setOnClickListener(this);

        View viewCreateFolder = view.findViewById(R.id.view_create_folder);
        viewCreateFolder.setOnClickListener(this);

        View viewUploadFile = view.findViewById(R.id.view_upload_file);
        viewUploadFile.setOnClickListener(this);

        View viewUploadPhoto = view.findViewById(R.id.view_upload_photo);
        viewUploadPhoto.setOnClickListener(this);

        View viewUploadVideo = view.findViewById(R.id.view_upload_video);
        viewUploadVideo.setOnClickListener(this);

        View viewUseCamera = view.findViewById(R.id.view_use_camera);
        viewUseCamera.setOnClickListener(this);

        // The room view still has its click listener, but once hidden it cannot be tapped.
        if (!showCreateRoomAction) {
            viewCreateRoom.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_create_room:
                mListener.onCreateRoom();
                break;

            case R.id.view_create_folder:
                mListener.onCreateFolder();
                break;

            case R.id.view_upload_file:
                mListener.onUploadFile();
                break;

            case R.id.view_upload_photo:
                mListener.onUploadPhoto();
                break;

            case R.id.view_upload_video:
                mListener.onUploadVideo();
                break;

            case R.id.view_use_camera:
                mListener.onTakePhoto();
                break;

            // Unknown ids call no listener method but still reach the dismiss below.
            default:
                break;
        }

        // Every tap closes the sheet, and the listener method has already run by then.
        dismiss();
    }

}
