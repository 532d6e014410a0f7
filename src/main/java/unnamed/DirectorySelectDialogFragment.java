/*
 * Lets the user browse one target file system for a directory and then moves a set of files there.
 * onStart and each row click run LoadDirectoryTask, which lists currentDirectory in the background
 * and refills the entries list that the adapter draws; loadTask tracks the one load that may be
 * live. Pressing OK passes selectedFiles, targetFileSystem and currentDirectory to startMove,
 * which runs MoveFilesTask. On success that task repoints the open file if it was moved and calls
 * callback. Title, paths and selected files survive recreation through the saved-state bundle,
 * which onCreateDialog reads back.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filesystem.FileInfo;

public class DirectorySelectDialogFragment extends DialogFragment implements View.OnClickListener
{
	public  MoveFinishedListener callback;
	public  String               title;
	public  String               sourceFileSystem;
	public  String               sourceDirectory;
	public  String               targetFileSystem;
	/**
	 * The directory being browsed. It starts at the target given to newInstance, row clicks change
	 * it, and OK uses it as the move destination.
	 */
	public  String               currentDirectory;
	private ArrayList<FileInfo>  entries;
	private FileListAdapter      adapter;
	private WriterApplication    app;
	private FileSystemManager    fileSystemManager;
	/**
	 * Resolved once in onCreateDialog from targetFileSystem; every listing goes through it.
	 */
	private FileSystem           targetFileSystemObj;
	private LoadDirectoryTask    loadTask;
	private View                 view;
	private TextView             directoryView;
	private List<FileInfo>       selectedFiles;

	/**
	 * The source fields come from the first file only. With an empty list only selectedFiles is
	 * set, so title and the paths stay null.
	 */
	public static DirectorySelectDialogFragment newInstance(String title, List<FileInfo> files, String targetFileSystem, String targetDirectory)
	{
		DirectorySelectDialogFragment result = new DirectorySelectDialogFragment();
		result.selectedFiles = files;

		if(files.size() > 0)
		{
			FileInfo firstItem = files.get(0);
			result.title = title;
			result.sourceFileSystem = firstItem.getFileSystem();
			result.sourceDirectory = firstItem.getDirectory();
			result.targetFileSystem = targetFileSystem;
			result.currentDirectory = targetDirectory;
		}

		return result;
	}

	private void loadDirectory()
	{
		// At most one load runs at a time; a request made while one is running cancels it, so the
		// list shows the directory asked for last. loadTask goes back to null when the current
		// load finishes or is cancelled.
		if(loadTask != null)
			loadTask.cancel(true);

		loadTask = new LoadDirectoryTask();
		loadTask.execute();
	}

	public void cancelMove()
	{
	}

	/**
	 * Refuses with a toast when the list is empty or when the first file already sits at the
	 * target, e.g. moving from documents:/notes into documents:/notes. Otherwise the move runs off
	 * the main thread.
	 */
	public void startMove(List<FileInfo> files, final String targetFileSystem, final String targetDirectory)
	{
		if(files.size() > 0)
		{
			final String sourceFileSystem = files.get(0).getFileSystem();
			final String sourceDirectory = files.get(0).getDirectory();

			if(sourceFileSystem.equals(targetFileSystem) && sourceDirectory.equals(targetDirectory))
			{
				app.showToastFromResource(R.string.nothing_to_move, Toast.LENGTH_SHORT);
				return;
			}

			MoveFilesTask task = new MoveFilesTask();
			task.files = files;
			task.targetFileSystem = targetFileSystem;
			task.targetDirectory = targetDirectory;
			task.execute();
		} else
			app.showToastFromResource(R.string.nothing_to_move, Toast.LENGTH_SHORT);
	}

	@Override
	public void onClick(View v)
	{
		// Rows carry a FileListAdapter.ViewHolder tag. An entry whose directory is ".." steps up
		// one level, and any other entry becomes the new currentDirectory.
		FileListAdapter.ViewHolder tag = (FileListAdapter.ViewHolder)v.getTag();

		String newDirectory;
		if(tag.file.getDirectory().equals(".."))
		{
			// Cuts at the last slash, so "/notes/drafts" becomes "/notes". "/notes" and "/" both
			// give an empty string, which is turned into the root "/".
			newDirectory = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));
			if(newDirectory.length() <= 0)
				currentDirectory = "/";
			else
				currentDirectory = newDirectory;
		}
		else
		{
			currentDirectory = tag.file.getDirectory();
		}

		directoryView.setText(currentDirectory);

		loadDirectory();
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		FileListActivity activity = (FileListActivity)getActivity();
		// The fragment in fragment_container must implement MoveFinishedListener, or this cast
		// throws ClassCastException.
		callback = (MoveFinishedListener)activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

		// After recreation the fields set by newInstance are gone, so they are read back from the
		// keys written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			title = savedInstanceState.getString("title_key");
			sourceFileSystem = savedInstanceState.getString("source_file_system_key");
			sourceDirectory = savedInstanceState.getString("source_directory_key");
			targetFileSystem = savedInstanceState.getString("target_file_system_key");
			currentDirectory = savedInstanceState.getString("current_directory_key");
			selectedFiles = savedInstanceState.getParcelableArrayList("file_name_key");
		}

		app = (WriterApplication)activity.getApplication();
		fileSystemManager = app.documentManager;
		targetFileSystemObj = fileSystemManager.getFileSystem(targetFileSystem);

		entries = new ArrayList<>();

		LayoutInflater inflater = activity.getLayoutInflater();
		view = inflater.inflate(R.layout.dialog_directory_select, null);

		directoryView = (TextView)view.findViewById(R.id.directory);
		directoryView.setText(currentDirectory);

		// The adapter is given entries itself, which LoadDirectoryTask later refills in place.
		adapter = new FileListAdapter(activity, this, entries);
		((ListView)view.findViewById(R.id.directory_list)).setAdapter(adapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		Spannable title = new SpannableString(this.title);
		title.setSpan(new TextAppearanceSpan(activity, R.style.DialogTitle), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.setView(view).setTitle(title).setPositiveButton(activity.getText(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Moves into whatever directory is shown when OK is pressed.
				startMove(selectedFiles, targetFileSystem, currentDirectory);
			}
		}).setNegativeButton(activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				cancelMove();
			}
		});

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("title_key", title);
		outState.putString("source_file_system_key", sourceFileSystem);
		outState.putString("source_directory_key", sourceDirectory);
		outState.putString("target_file_system_key", targetFileSystem);
		outState.putString("current_directory_key", currentDirectory);
		// putParcelableArrayList takes an ArrayList, so selectedFiles is copied into one.
		outState.putParcelableArrayList("file_name_key", new ArrayList<>(selectedFiles));
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reloads the listing every time the dialog starts; a load still running is replaced.
		loadDirectory();
	}

	/**
	 * Called from onPostExecute, on the main thread, after every file has moved.
	 */
	interface MoveFinishedListener
	{
		void onMoveFinished();
	}

	class MoveFilesTask extends AsyncTask<Void, Void, Boolean>
	{
		List<FileInfo> files;
		String         targetFileSystem;
		String         targetDirectory;

		private MoveFilesTask()
		{
		}

		/**
		 * Returns true only when the item reached target. Within one file system it relies on that
		 * file system's copyFile, and a directory item needs a directory target. Across file
		 * systems only a plain file going to a file target is handled. An existing target,
		 * unreadable text or a directory that crosses file systems yields false.
		 */
		private boolean moveItem(FileInfo item, FileInfo target)
		{
			boolean result = false;

			if(item.getFileSystem().equals(target.getFileSystem()))
			{
				if(item.isDirectory())
				{
					if(!target.isDirectory())
						return false;

					// Appends the item's name to the target path: drafts into "/notes" gives
					// "/notes/drafts", and into "/" gives "/drafts" with no doubled slash.
					target.setDirectory(target.getDirectory() + (target.getDirectory().endsWith("/") ? "" : "/") + item.getDisplayName());
				}

				FileSystem fileSystem = fileSystemManager.getFileSystem(item.getFileSystem());

				if(fileSystem.exists(target))
					return false;

				if(fileSystem.copyFile(item, target))
					result = true;
			} else
			{
				if(!item.isDirectory() && !target.isDirectory())
				{
					FileSystem sourceFileSystemObj = fileSystemManager.getFileSystem(item.getFileSystem());
					FileSystem destinationFileSystemObj = fileSystemManager.getFileSystem(target.getFileSystem());

					if(destinationFileSystemObj.exists(target))
						return false;

					String text = sourceFileSystemObj.readText(item);
					if(text == null)
						return false;

					// Because of &&, the source is deleted only after the write succeeds, and a
					// failed delete still reports failure.
					result = destinationFileSystemObj.writeText(target, text) && sourceFileSystemObj.deleteFile(item);
				}
			}

			return result;
		}

		/**
		 * Stops at the first item that fails; items moved before it stay at the target.
		 */
		protected Boolean moveFiles(Void... nothing)
		{
			for(FileInfo item : files)
			{
				FileInfo target;

				// A directory target names only the directory, and moveItem appends the item name.
				// A file target carries the file's display name.
				if(item.isDirectory())
					target = new FileInfo(targetFileSystem, targetDirectory);
				else
					target = new FileInfo(targetFileSystem, targetDirectory, item.getDisplayName());

				if(!moveItem(item, target))
					return false;
			}

			return true;
		}

		/**
		 * On success, if the open file is among the selected files, the manager is pointed at the
		 * same name in the target directory before the toast and the callback.
		 */
		protected void onMoveResult(Boolean result)
		{
			if(result)
			{
				FileInfo currentFile = fileSystemManager.getCurrentFile();
				for(FileInfo item : selectedFiles)
				{
					if(item.isSameFile(currentFile))
					{
						if(item.isSameFile(currentFile))
							fileSystemManager.setCurrentFile(new FileInfo(targetFileSystem, targetDirectory, item.getDisplayName()));
					}
				}

				app.showToastFromResource(R.string.file_moved, Toast.LENGTH_SHORT);
				callback.onMoveFinished();
			} else
				app.showToastFromResource(R.string.move_error, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Boolean doInBackground(Void... nothing)
		{
			return moveFiles(nothing);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onMoveResult(result);
		}
	}

	class LoadDirectoryTask extends AsyncTask<Void, Void, ArrayList<FileInfo>>
	{
		private LoadDirectoryTask()
		{
		}

		protected ArrayList<FileInfo> loadEntries(Void... nothing)
		{
			// Reads currentDirectory as it is when the background work runs; a later click starts
			// a new load.
			return targetFileSystemObj.listWithParent(new FileInfo(targetFileSystem, currentDirectory));
		}

		protected void onEntriesLoaded(ArrayList<FileInfo> entries)
		{
			// A null listing means the file system could not be read, so the fs_error notice is
			// shown in place of the list.
			if(entries != null)
			{
				DirectorySelectDialogFragment.this.entries.clear();
				DirectorySelectDialogFragment.this.entries.addAll(entries);
				// Sorted by name so the order does not depend on what the file system returns.
				Collections.sort(DirectorySelectDialogFragment.this.entries, new Comparator<FileInfo>()
				{
					@Override
					public int compare(FileInfo lhs, FileInfo rhs)
					{
						return (lhs.compareByName(rhs));
					}
				});
				adapter.notifyDataSetChanged();
				view.findViewById(R.id.fs_error).setVisibility(View.GONE);

				// An empty listing shows the no_directories notice.
				if(DirectorySelectDialogFragment.this.entries.size() == 0)
					view.findViewById(R.id.no_directories).setVisibility(View.VISIBLE);
				else
					view.findViewById(R.id.no_directories).setVisibility(View.GONE);
			} else
			{
				DirectorySelectDialogFragment.this.entries.clear();
				view.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
				view.findViewById(R.id.no_directories).setVisibility(View.GONE);
			}

			loadTask = null;
		}

		protected void onLoadCancelled(ArrayList<FileInfo> entries)
		{
			// loadDirectory stores the replacement task before this cancelled one reports back, so
			// loadTask is cleared only while it still points at this task.
			if(loadTask == this)
				loadTask = null;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected ArrayList<FileInfo> doInBackground(Void... nothing)
		{
			return loadEntries(nothing);
		}

		@Override
		protected void onCancelled(ArrayList<FileInfo> entries)
		{
			onLoadCancelled(entries);
		}

		@Override
		protected void onPostExecute(ArrayList<FileInfo> result)
		{
			onEntriesLoaded(result);
		}
	}
}
