/*
 * Shows the media folder list in a full-width popup and reports the folder the user taps. The
 * owner calls updateFolders to hand over the list and the current selection, which creates or
 * refreshes a DirectoryAdapter, and gets taps back through FolderSelectListener. updateFolders
 * must run before the first tap, since the click handler reads folders and adapter.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrazo.sq_common.R;

import java.util.ArrayList;

public class DirectoryPopupWindow extends PopupWindow {

    private Context context;
    private ListView listView;
    private ArrayList<MediaFolder> folders;
    private MediaFolder selectedFolder;
    private int mediaType;

    private DirectoryAdapter adapter;

    public void updateFolders(ArrayList<MediaFolder> folders,MediaFolder selectedFolder){
        // Reference comparison: the same list changed in place counts as not new, and its changes
        // appear only through notifyDataSetChanged.
        boolean newList = this.folders != folders;
        this.folders = folders;
        this.selectedFolder = selectedFolder;
        // The adapter keeps the list it was given, so a different list object gets a new adapter
        // to keep what is shown in step with the click lookup.
        if(adapter==null || newList){
            adapter = new DirectoryAdapter(context,mediaType,folders,selectedFolder);
            listView.setAdapter(adapter);
        }else {
            adapter.setSelectedDir(selectedFolder);
            adapter.notifyDataSetChanged();
        }
    }

    public DirectoryPopupWindow(Context context, int mediaType) {
        super(context);
        this.context = context;
        this.mediaType = mediaType;
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.act_select_media_dir,null);
        listView = (ListView) rootView.findViewById(R.id.lv_dir);

        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with a non-null background drawable lets a touch outside the popup or
        // the back key dismiss it.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTouchable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The selection is updated and the popup closed before the listener runs, so the
                // listener sees a dismissed popup and may reopen it or replace its contents.
                selectedFolder = folders.get(position);
                adapter.setSelectedDir(selectedFolder);
                adapter.notifyDataSetChanged();
                dismiss();
                if(listener!=null){
                    listener.onFolderSelected(folders.get(position),position);
                }
            }
        });
    }

    public interface FolderSelectListener{
        void onFolderSelected(MediaFolder folder,int position);
    }

    private FolderSelectListener listener;

    /**
     * 文件夹选择监听
     */
    public void setFolderSelectListener(FolderSelectListener listener) {
        this.listener = listener;
    }
}
