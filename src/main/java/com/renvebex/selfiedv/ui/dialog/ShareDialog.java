/*
 * Shows a grid of share targets for one file and reports the chosen target through the default
 * EventBus. newInstance stores a serialized FileToShare in the arguments, and onCreate unpacks its
 * target list and file. onCreateDialog fills the grid from the list, and a tap posts
 * ShareToSocialItem with the file and the picked item before dismissing.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.adapter.ShareGVAdapter;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.FileToShare;
import com.renvebex.selfiedv.beans.ShareAppItem;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShareDialog extends DialogFragment {
    private static final String SHARE_ITEM = "shareItem";
    /**
     * Both fields are set in onCreate and read later by the grid listener when an item is tapped.
     */
    private List<ShareAppItem> mList;
    private File mFile;
    
    public static ShareDialog newInstance(FileToShare fileToShareItem) {

        ShareDialog shareDialog = new ShareDialog();
        Bundle bundle = new Bundle();

        bundle.putSerializable(SHARE_ITEM, fileToShareItem);

        shareDialog.setArguments(bundle);
        return shareDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            // newInstance stores the item under SHARE_ITEM; its list and file are kept as returned
            // by the getters.
            FileToShare fileToShare = (FileToShare) getArguments().getSerializable(SHARE_ITEM);
            mList = fileToShare.getList();
            mFile = fileToShare.getFile();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = this.getActivity().getLayoutInflater()
                .inflate(R.layout.custom_share_dialog_layout, null);

        Dialog mAlertDialog = new Dialog(this.getActivity(), R.style.custom_update_dialog);
        mAlertDialog.setContentView(view);
        
        ImageButton btnCancleShare = (ImageButton) view.findViewById(R.id.btn_cancle_share_dialog);
        btnCancleShare.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        GridView gvShare = (GridView) view.findViewById(R.id.gridview_share_social_dialog);
        // A transparent selector removes the grid's default highlight when an item is pressed.
        gvShare.setSelector(new ColorDrawable(0));
        
        // With no list, the grid gets neither an adapter nor a click listener, so only the cancel
        // button responds.
        if (mList != null) {
            ShareGVAdapter adapter = new ShareGVAdapter(getActivity(), mList);
            gvShare.setAdapter(adapter);
            gvShare.setOnItemClickListener(gvOnItemClicked);
        }
        
        return mAlertDialog;
    }

    private AdapterView.OnItemClickListener gvOnItemClicked = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mList directly, so the adapter must show items in list order. For
            // example, tapping the third cell shares with mList.get(2).
            EventBus.getDefault().post(new Events.ShareToSocialItem(mFile, mList.get(position)));
            dismiss();
        }
    };
}
