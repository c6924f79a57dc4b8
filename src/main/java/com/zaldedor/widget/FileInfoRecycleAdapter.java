package com.zaldedor.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldedor.common.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import library.utils.files.FileItem;

/**
 * Lists one folder below a root: folders first, then files, each by name. The folder is read off
 * the UI thread; the listener hears onItemChanged with -1 when a listing starts and with the item
 * count when it has arrived on the UI thread. Only the newest listing is shown.
 */
public class FileInfoRecycleAdapter extends RecyclerView.Adapter<FileInfoRecycleAdapter.ViewHolder> {
	private static final String TAG = FileInfoRecycleAdapter.class.getSimpleName();

	public interface FileInfoRecyclerAdapterListener {
		public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, FileItem item);
		public void onItemChanged(RecyclerView.Adapter<?> adapter, int itemCount);
		public void onItemClick(RecyclerView.Adapter<?> adapter, View view, FileItem item);
	}

	private static final Comparator<FileItem> ORDER = new Comparator<FileItem>() {
		@Override
		public int compare(final FileItem a, final FileItem b) {
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return a.getName().compareTo(b.getName());
		}
	};

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final LayoutInflater inflater;
	private final int layoutId, titleId;
	private final DocumentFile root;
	private final List<FileItem> items = new ArrayList<FileItem>();
	private DocumentFile current;
	private FileInfoRecyclerAdapterListener listener;
	private boolean selectionMode;
	/**
	 * Counts the listings started; a listing that arrives after a newer one started is dropped.
	 */
	private int generation;

	/**
	 * Starts listing root.
	 * @throws IOException when root is not a directory
	 */
	public FileInfoRecycleAdapter(final Context context, final int layoutId, final int titleId, final DocumentFile root) throws IOException {
		inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.titleId = titleId;
		this.root = root;
		changeDirectory(root);
	}

	public DocumentFile getRoot() {
		return root;
	}

	public void setListener(final FileInfoRecyclerAdapterListener listener) {
		this.listener = listener;
	}

	/**
	 * In selection mode the rows hide their action button.
	 */
	public void setSelectionMode(final boolean selectionMode) {
		if (this.selectionMode != selectionMode) {
			this.selectionMode = selectionMode;
			notifyDataSetChanged();
		}
	}

	public boolean isRoot() {
		return (current == null) || root.getUri().equals(current.getUri());
	}

	/**
	 * The current folder's path below root, e.g. "/session/20240101120000000"; empty at root.
	 */
	public String getCurrentPath() {
		final StringBuilder sb = new StringBuilder();
		for (DocumentFile dir = current; (dir != null) && !root.getUri().equals(dir.getUri()); dir = dir.getParentFile()) {
			sb.insert(0, "/" + dir.getName());
		}
		return sb.toString();
	}

	/**
	 * Starts listing dir, which becomes the current folder.
	 * @throws IOException when dir is not a directory
	 */
	public void changeDirectory(final DocumentFile dir) throws IOException {
		if ((dir == null) || !dir.isDirectory()) {
			throw new IOException("not a directory:" + (dir != null ? dir.getUri() : null));
		}
		current = dir;
		load(dir);
	}

	/**
	 * Empties the list and drops a listing still on its way.
	 */
	public void clear() {
		generation++;
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Deletes the item (a folder with its content) and lists the current folder again.
	 * @throws IOException when the item could not be deleted
	 */
	public void delete(final FileItem item) throws IOException {
		if (!item.getFile().delete()) {
			throw new IOException("failed to delete:" + item.getUri());
		}
		load(current);
	}

	private void load(final DocumentFile dir) {
		final int gen = ++generation;
		if (listener != null) {
			listener.onItemChanged(this, -1);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<FileItem> result = new ArrayList<FileItem>();
				try {
					for (final DocumentFile file: dir.listFiles()) {
						result.add(new FileItem(file));
					}
					Collections.sort(result, ORDER);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (gen == generation) {
							items.clear();
							items.addAll(result);
							notifyDataSetChanged();
							if (listener != null) {
								listener.onItemChanged(FileInfoRecycleAdapter.this, items.size());
							}
						}
					}
				});
			}
		}, TAG).start();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(layoutId, parent, false), titleId);
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if ((listener != null) && (holder.item != null)) {
					listener.onItemClick(FileInfoRecycleAdapter.this, v, holder.item);
				}
			}
		};
		holder.itemView.setOnClickListener(clickListener);
		if (holder.actionView != null) {
			holder.actionView.setOnClickListener(clickListener);
		}
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				return (listener != null) && (holder.item != null)
					&& listener.onItemLongClick(FileInfoRecycleAdapter.this, v, holder.item);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
		holder.item = items.get(position);
		if (holder.titleView != null) {
			holder.titleView.setText(holder.item.getName());
		}
		if (holder.actionView != null) {
			holder.actionView.setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView titleView;
		private final View actionView;
		private FileItem item;

		public ViewHolder(final View itemView, final int titleId) {
			super(itemView);
			titleView = itemView.findViewById(titleId);
			actionView = itemView.findViewById(R.id.action);
		}
	}
}
