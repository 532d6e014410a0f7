/*
 * Reads a cached JSON file in the background, parses it with Gson into a list of FirebaseText, and
 * hands the list to the CollaborationListFragment given at construction. The file read holds
 * CollaborationListFragment.sLock. The fragment is held through a weak reference, and if it has
 * been collected by onPostExecute, the result is dropped.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.firebase.CollaborationHelper;

class ReadCollaborationTextTask extends AsyncTask<Void, Void, Void>
{
	private WeakReference<CollaborationListFragment> fragmentRef;
	private Gson   gson     = new Gson();
	private String fileName = null;
	private ArrayList<CollaborationHelper.FirebaseText> texts = null;

	ReadCollaborationTextTask(CollaborationListFragment fragment, String fileName)
	{
		fragmentRef = new WeakReference<>(fragment);
		this.fileName = fileName;
	}

	/**
	 * A read error returns early and leaves texts null. A parse error also leaves texts null. In
	 * both cases the fragment still receives null through setTexts.
	 */
	protected Void parseInBackground(Void... params)
	{
		FileInputStream inputStream;

		StringBuilder contentBuf = new StringBuilder("");
		String content;

		try
		{
			synchronized(CollaborationListFragment.sLock)
			{
				inputStream = new FileInputStream(new File(WriterApplication.getContext().getCacheDir(), fileName));

				// Collect all bytes first so multi-byte characters are not split between reads
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int read;
				try
				{
					while((read = inputStream.read(buffer)) != -1)
						bytes.write(buffer, 0, read);
				} finally
				{
					inputStream.close();
				}
				contentBuf.append(bytes.toString("UTF-8"));
			}
		}catch(Exception e)
		{
			return null;
		}

		// The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
		// build FirebaseText items rather than untyped maps.
		Type listType = new TypeToken<ArrayList<CollaborationHelper.FirebaseText>>()
		{
		}.getType();

		try
		{
			content = contentBuf.toString();
			texts = gson.fromJson(content, listType);
		}catch(Exception e)
		{
		}

		return null;
	}

	protected void deliverResult(Void result)
	{
		CollaborationListFragment fragment = fragmentRef.get();
		if(fragment != null)
			fragment.setTexts(texts);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		return parseInBackground(params);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		deliverResult(result);
	}
}
