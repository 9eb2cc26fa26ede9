/*
 * Lists the uploads still waiting in the local queue, lets the user delete single entries after a
 * confirmation dialog, and has a button that asks the application's UploadService to start
 * sending. onCreateView loads the queue from DbContext, attaches the adapter and registers a
 * listener with the service. When the service reports completion, the listener reloads the queue
 * from the database. onStop unregisters that listener. The fragment and its adapter share the
 * items list, and each load or removal is followed by notifyDataSetChanged, which also shows or
 * hides the empty notice.
 */
package uk.co.ixravio.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.application.IxraVioApplication;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.service.UploadService;
import uk.co.ixravio.widget.TextView;

public class UploadQueueViewer extends Fragment
{

	private LayoutInflater inflater;
	private View rootView;
	private ListView lvItems;
	private TextView tvEmpty;
	private Button btnUpload;
	private ArrayList<UploadQueueItem> items = new ArrayList<UploadQueueItem>();
	private QueueAdapter adapter;
	/**
	 * Uses a 12-hour clock with an AM/PM marker in the UK locale, and getView upper-cases the
	 * result.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy hh:mm aa", Locale.UK);
	private DbContext dbc;

	private UploadService uploadService = null;
	private UploadService.OnServiceCompleteListener serviceListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Kept so the adapter's getView can inflate rows later.
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.fragment_upload_queue, container, false);

		lvItems = (ListView)rootView.findViewById(R.id.lvItems);
		tvEmpty = (TextView)rootView.findViewById(R.id.tvEmptyNotice);
		btnUpload = (Button)rootView.findViewById(R.id.btnUploadNow);

		dbc = new DbContext(getActivity());
		// Replaces the field's initial empty list before the adapter is created, so the adapter's
		// first count comes from the database.
		items = dbc.getUploadQueue();

		adapter = new QueueAdapter();
		lvItems.setAdapter(adapter);

		btnUpload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The application may provide no service, in which case the button does nothing.
				if(uploadService != null)
				{
					uploadService.beginUpload();

				}
			}
		});

		uploadService = ((IxraVioApplication)getActivity().getApplication()).getUploadService();

		if(uploadService != null)
		{
			serviceListener = new UploadService.OnServiceCompleteListener()
			{
				@Override
				public void onServiceComplete()
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						// Animates the row changes that follow. The version check keeps the call
						// off devices older than KitKat.
						TransitionManager.beginDelayedTransition(lvItems);
					}

					// The whole queue is re-read rather than patched, which picks up every row the
					// service removed while sending.
					items = dbc.getUploadQueue();
					notifyDataSetChanged();
				}
			};

			uploadService.addOnServiceCompleteListener(serviceListener);
		}

		// Sets the empty notice for the first load, whether or not a service was found.
		notifyDataSetChanged();

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((FragmentHolder)getActivity()).setTitle(getString(R.string.action_show_queue), null);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if(uploadService != null)
		{
			// Stops the service from calling back into this fragment after it has stopped.
			uploadService.removeOnServiceCompleteListener(serviceListener);
		}
	}

	private void removeQueueItem(int index)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				TransitionManager.beginDelayedTransition(lvItems);
			}

			// The database row goes first and the list entry at the same index second. If either
			// call throws, the exception is printed and the list is not refreshed.
			dbc.removeUploadQueue(items.get(index));
			items.remove(index);
			notifyDataSetChanged();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void notifyDataSetChanged()
	{
		adapter.notifyDataSetChanged();

		// The empty notice is shown only when the list has no items, and the ListView itself stays
		// visible.
		if(items.size() == 0)
		{
			tvEmpty.setVisibility(View.VISIBLE);
		}
		else
		{
			tvEmpty.setVisibility(View.GONE);
		}
	}

	private class QueueAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int i)
		{
			return items.get(i);
		}

		@Override
		public long getItemId(final int i)
		{
			// Row ids are database ids, which is what hasStableIds promises.
			return items.get(i).getDbId();
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup)
		{
			ViewHolder holder;

			// A new row gets its child views looked up once and stored in its tag. A recycled row
			// reuses them.
			if(view == null)
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.listitem_queue_item, viewGroup, false);

				holder.tvDate = (TextView)view.findViewById(R.id.tvDate);
				holder.tvJobNumber = (TextView)view.findViewById(R.id.tvJobNumber);
				holder.tvIncludes = (TextView)view.findViewById(R.id.tvNote);
				holder.ivDelete = (ImageView)view.findViewById(R.id.ivDelete);

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}

			String photoIncludesText = null;

			UploadQueueItem item = items.get(i);

			// For example, one photo gives "1 image" and three give "3 images". With none the text
			// stays null, and the includes line is hidden further down.
			if (item.getPhotoItems().size() > 0)
			{
				photoIncludesText = item.getPhotoItems().size() + " image";

				if (item.getPhotoItems().size() > 1)
				{
					photoIncludesText += "s";
				}
			}

			String jobNumber = "N/A";

			if(item.getJobNumber() != null)
			{
				jobNumber = item.getJobNumber();
			}

			// Writes "N/A" back into the queue item itself when it had no job number.
			item.setJobNumber(jobNumber);

			holder.tvDate.setText(sdf.format(new Date(item.getDateAdded())).toUpperCase(Locale.UK));
			holder.tvJobNumber.setText(getString(R.string.upload_queue_job_number, jobNumber));

			if(photoIncludesText != null)
			{
				holder.tvIncludes.setText(getString(R.string.upload_queue_includes, photoIncludesText));
				holder.tvIncludes.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.tvIncludes.setVisibility(View.GONE);
			}

			// The listener is replaced on every bind, so a recycled row's delete icon always acts
			// on the position it currently shows.
			holder.ivDelete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AlertDialog aDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.upload_queue_delete_title))
						.setMessage(getString(R.string.upload_queue_delete_message))
						.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Uses the position captured when the row was bound, which
								// removeQueueItem treats as an index into items.
								removeQueueItem(i);
							}
						})
						.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						}).create();

					aDialog.show();
				}
			});

			return view;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		private class ViewHolder
		{
			public TextView tvJobNumber, tvDate, tvIncludes;
			public ImageView ivDelete;
		}
	}
}
