/*
 * Shows a frameless dialog that lists apps able to handle some content, and opens the app the user
 * taps with an explicit ACTION_VIEW intent. The factory stores the app list, data URI and MIME
 * type both in fields and in the argument bundle. onCreate refills the fields from the bundle when
 * a recreated fragment starts with them empty. onCreateView feeds the list to the adapter. A tap
 * dismisses the dialog and then, on the UI thread, builds and starts the intent for the chosen
 * entry.
 */
package com.evririo.lockscreen.dialogs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.chooser.AppChooserAdapter;
import com.evririo.lockscreen.go.R;

import java.util.ArrayList;
import java.util.List;

public class AppChooserDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Entries shown in the list; the position of a tapped row indexes this same list.
     */
    private List<ResolveInfo> resolveInfos;
    private AppChooserAdapter adapter;
    private Uri dataUri;
    private String mimeType;
    private int requestCode;
    private boolean startForResult;

    private static final String ARG_RESOLVE_INFOS = "resolveInfos";
    private static final String ARG_DATA_URI = "dataUri";
    private static final String ARG_MIME_TYPE = "mimeType";

    /**
     * The list is copied into an ArrayList because the bundle only stores Parcelable lists of that
     * type; a null list stays null.
     */
    public static AppChooserDialogFragment newInstance(final List<ResolveInfo> resolveInfos, final Uri dataUri, final String mimeType) {
        final AppChooserDialogFragment dialogFragment = new AppChooserDialogFragment();
        dialogFragment.resolveInfos = resolveInfos;
        dialogFragment.dataUri = dataUri;
        dialogFragment.mimeType = mimeType;

        final Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_RESOLVE_INFOS,
                resolveInfos == null ? null : new ArrayList<ResolveInfo>(resolveInfos));
        args.putParcelable(ARG_DATA_URI, dataUri);
        args.putString(ARG_MIME_TYPE, mimeType);
        dialogFragment.setArguments(args);

        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return dialogFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Fields set by newInstance are kept. They are read back from the arguments only when
        // empty, as after the system recreates the fragment.
        if (args != null && resolveInfos == null) {
            resolveInfos = args.getParcelableArrayList(ARG_RESOLVE_INFOS);
            dataUri = args.getParcelable(ARG_DATA_URI);
            mimeType = args.getString(ARG_MIME_TYPE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chooser_dialog, container);

        adapter = new AppChooserAdapter(getActivity(), resolveInfos);

        final ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        view.findViewById(R.id.cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    /**
     * The dialog is dismissed first and the launch is posted to the UI thread, so it runs after
     * the current click handling ends.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        dismiss();
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchChoice(resolveInfos.get(position));
            }
        });

    }

    /**
     * Targets the chosen activity directly by package and class name. A URI alone is set as data,
     * and a URI with a MIME type sets both. With no URI nothing is attached, even if a MIME type
     * was given. NEW_TASK starts the chosen activity in a new task.
     */
    private void launchChoice(final ResolveInfo choice) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ActivityInfo activityInfo = choice.activityInfo;
        ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName,
                                                        activityInfo.name);

        if (mimeType == null && (dataUri != null)) {
            intent.setData(dataUri);
        } else if ((dataUri != null) && (mimeType != null)) {
            intent.setDataAndType(dataUri, mimeType);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setComponent(componentName);
        // When startForResult is set, the result goes back to the hosting activity under
        // requestCode; otherwise the fragment starts the activity with no result expected.
        if (startForResult) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }
}
