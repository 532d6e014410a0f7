/*
 * Shows the file systems the manager offers and reports the chosen one's key to the hosting
 * activity through OnEnterFileSystemListener. onResume rebuilds the fileSystems list, which the
 * adapter shares, and leaves out file systems the device cannot use. A long press on a dropbox or
 * drive row either starts that service's login, when it is not connected, or asks whether to
 * unlink it. Unlinking moves the manager off that file system before logging out.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class FileSystemFragment extends ListFragment implements View.OnClickListener
{
	private ArrayList<FileSystem> fileSystems = new ArrayList<>();
	private FileSystemListAdapter adapter;
	private WriterApplication app;
	private FileSystemManager fileSystemManager;
	private FileSystemFragment.OnEnterFileSystemListener listener = null;

	/**
	 * Filters by key: "external" needs KitKat or later and mounted external storage, and "saf"
	 * needs KitKat or later. Every other key is kept.
	 */
	private void reloadFileSystems()
	{
		fileSystems.clear();
		for(FileSystem fileSystem : fileSystemManager.getFileSystems())
		{
			switch(fileSystem.getKey())
			{
				case "external":
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
							|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
						continue;
					break;
				case "saf":
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
						continue;
					break;
			}
			fileSystems.add(fileSystem);
		}
		// Needs the adapter from onCreateView; adapter is null before that
		// runs.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// The object from getActivity() must implement OnEnterFileSystemListener, or attaching fails
			// with a ClassCastException that names it.
			listener = (OnEnterFileSystemListener)getActivity();
		} catch(ClassCastException e)
		{
			throw new ClassCastException(getActivity().toString() + " must implement OnEnterFileSystemListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onCreateView reads app, and the fragment lifecycle runs onCreate first, so app is set by
		// then.
		app = (WriterApplication)getActivity().getApplicationContext();
		fileSystemManager = app.documentManager;
	}

	@Override
	public void onListItemClick(ListView lv, View v, int pos, long id)
	{
		super.onListItemClick(lv, v, pos, id);
		onClick(v);
	}

	/**
	 * Returns false for every key except dropbox and drive, so the long press is not consumed. A
	 * disconnected service starts its login in place of the dialog and still returns true.
	 */
	public boolean confirmUnlink(View v)
	{
		FileSystemListAdapter.ViewHolder holder = (FileSystemListAdapter.ViewHolder)v.getTag();

		final String fsKey = holder.fileSystem.getKey();
		if(!fsKey.equals("dropbox") && !fsKey.equals("drive"))
			return false;

		final FileSystem fileSystem = fileSystemManager.getFileSystem(fsKey);

		if(!fileSystem.ensureConnected())
		{
			app.otherActivityStarted = true;

			if(fsKey.equals("dropbox"))
				fileSystem.login(getActivity(), 9);
			else
				fileSystem.login(getActivity(), 10);

			return true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Spannable title = new SpannableString(getString(R.string.unlink_title, fileSystem.getDisplayName()));
		title.setSpan(new TextAppearanceSpan(getActivity(), R.style.DialogTitle), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.setTitle(title);
		builder.setMessage(getString(R.string.unlink_text, fileSystem.getDisplayName()));
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Looks the file system up again and re-checks the connection when OK is pressed;
				// if it is no longer connected, nothing changes.
				FileSystem fileSystem = fileSystemManager.getFileSystem(fsKey);

				if(!fileSystem.ensureConnected())
					return;

				// If the unlinked file system is the active one, the manager falls back to the
				// root of "documents".
				if(fileSystemManager.getFsKey().equals(fsKey))
				{
					fileSystemManager.setFileSystem("documents");
					fileSystemManager.setDirectory("/");
				}
				// A current file on the unlinked service is dropped so the manager does not keep
				// pointing into it.
				FileInfo currentFile = fileSystemManager.getCurrentFile();
				if(currentFile != null)
				{
					if(currentFile.getFileSystem().equals(fsKey))
						fileSystemManager.setCurrentFile(null);
				}

				fileSystem.logout();
				// Rebuilds the list so the rows rebind and show the new connection state and
				// active marker.
				reloadFileSystems();
			}
		});
		builder.show();

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// getListView needs the view made in onCreateView, which exists by the time
		// onActivityCreated runs.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				return confirmUnlink(view);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// listener is null until onAttach has run.
		if(listener == null)
			return;

		FileSystemListAdapter.ViewHolder holder = (FileSystemListAdapter.ViewHolder)v.getTag();

		listener.onEnterFileSystem(holder.fileSystem.getKey());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);

			Spannable title = new SpannableString(getString(R.string.library));
			title.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(title);
		}

		fileSystemManager.getFileSystem("external").ensureConnected();
		reloadFileSystems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Uses the day theme unless night mode is on, then either abyss or night.
		int theme = R.style.WriterAppThemeDay;
		if(app.isNightMode())
			theme = app.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight;
		Context themedContext = new ContextThemeWrapper(getActivity(), theme);
		LayoutInflater themedLayoutInflater = inflater.cloneInContext(themedContext);

		View v = themedLayoutInflater.inflate(R.layout.fragment_fs_list, container, false);

		// The adapter shares fileSystems, so reloadFileSystems only needs notifyDataSetChanged.
		adapter = new FileSystemListAdapter(getActivity(), this, fileSystems);
		setListAdapter(adapter);

		return v;
	}

	public interface OnEnterFileSystemListener
	{
		void onEnterFileSystem(String fsKey);
	}
}
