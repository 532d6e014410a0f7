/*
 * Draws one row per file system for FileSystemFragment's list. It reuses row views and keeps a
 * ViewHolder in each row's tag, so the fragment can find the row's file system on a click or long
 * press. Every row gets the same click listener, and only dropbox and drive rows are
 * long-clickable, matching the keys confirmUnlink acts on.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

class FileSystemListAdapter extends ArrayAdapter<FileSystem>
{
	private final View.OnClickListener  clickListener;
	private final WriterApplication     application;
	private final ArrayList<FileSystem> fileSystems;
	private final LayoutInflater        inflater;

	FileSystemListAdapter(Activity context, View.OnClickListener clickListener,
	                      ArrayList<FileSystem> fileSystems)
	{
		super(context, R.layout.item_fs_list, fileSystems);

		application = ((WriterApplication) context.getApplication());
		this.fileSystems = fileSystems;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.clickListener = clickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		if(rowView == null)
			rowView = inflater.inflate(R.layout.item_fs_list, parent, false);

		// A recycled row already holds its ViewHolder, so the findViewById lookups run once per
		// row view.
		ViewHolder holder = (ViewHolder)rowView.getTag();
		if(holder == null)
		{
			holder = new ViewHolder(rowView);
			rowView.setTag(holder);
		}

		FileSystem fileSystem = fileSystems.get(position);
		// Binding runs on every call because a recycled row may have shown another file system.
		holder.bind(fileSystem, application);
		holder.setPosition(position);

		rowView.setOnClickListener(clickListener);

		String fsKey = fileSystem.getKey();
		if(fsKey.equals("dropbox")
				|| fsKey.equals("drive"))
		{
			rowView.setLongClickable(true);
		} else
		{
			rowView.setLongClickable(false);
		}

		return rowView;
	}

	public static final class ViewHolder
	{
		FileSystem fileSystem = null;
		int        position   = 0;

		private View      activeMarkerView;
		private TextView  metaView;
		private ImageView iconView;
		private TextView  nameView;

		ViewHolder(View rowBase)
		{
			nameView = (TextView)rowBase.findViewById(R.id.fs_name);
			metaView = (TextView)rowBase.findViewById(R.id.fs_meta);
			iconView = (ImageView)rowBase.findViewById(R.id.fs_icon);
			activeMarkerView = rowBase.findViewById(R.id.active_marker);
		}

		public void setPosition(int position)
		{
			this.position = position;
		}

		void bind(FileSystem fileSystem, WriterApplication application)
		{
			this.fileSystem = fileSystem;
			iconView.setImageResource(fileSystem.getIconRes());
			nameView.setText(fileSystem.getDisplayName());
			// The marker shows only on the row whose key matches the manager's current file
			// system.
			activeMarkerView.setVisibility(application.documentManager.getFsKey().equals(fileSystem.getKey()) ? View.VISIBLE : View.GONE);

			// Only writable file systems are checked for a connection: && skips ensureConnected
			// for the others, which get an empty meta line.
			metaView.setText(fileSystem.isWritable() && !fileSystem.ensureConnected() ? application.getString(R.string.is_disconnected) : "");
		}
	}
}
