/*
 * Lists the apps that can receive a plain-text share, as icon-and-label rows for a list view. The
 * constructor asks the package manager once for every activity that handles a text/plain send
 * intent, and addApp can later push an extra entry to the top. getView builds each row in code and
 * reuses recycled rows through a holder kept in the view tag. getPackageName lets a click handler
 * map a row position back to its package.
 */
package com.solrerex.books.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrerex.books.R;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends BaseAdapter
{

	/**
	 * One share target: the package of the resolving activity, plus the label and icon loaded from
	 * the package manager.
	 */
	private class ShareItem
	{
		String packageName;
		CharSequence appName;
		Drawable appIcon;
	}

	/**
	 * Keeps a row's label and icon views so a recycled row is refilled without searching its
	 * children again.
	 */
	private class ViewHolder
	{
		TextView appName;
		ImageView appIcon;
	}

	private List<ShareItem> mItems;
	private Context mContext;

	public ShareAdapter(Context context)
	{
		mContext = context;

		mItems	= new ArrayList<>();

		PackageManager iPackageManager = context.getPackageManager();

		Intent iShareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Flags of 0 return every matching activity, so an app with several matching activities
		// gives one entry per activity, each with the same package name.
		List<ResolveInfo> resolveInfoList = iPackageManager.queryIntentActivities(iShareIntent, 0);


		for (ResolveInfo info : resolveInfoList)
		{
			ShareItem aShareItem = new ShareItem();
			aShareItem.packageName  = info.activityInfo.packageName;
			aShareItem.appName      = info.loadLabel(iPackageManager);
			aShareItem.appIcon      = info.loadIcon(iPackageManager);

			mItems.add(aShareItem);
		}



	}

	// adds the app at the top, replacing an existing entry with the same package
	public void addApp(String appName, String packageValue, Drawable appIcon)
	{
		ShareItem aShareItem = new ShareItem();
		aShareItem.packageName  = packageValue;
		aShareItem.appName      = appName;
		aShareItem.appIcon      = appIcon;

		// Only the first entry with the package is replaced. The scan leaves idx equal to the list
		// size when nothing matches: with three items and no match, idx ends at 3, nothing is
		// removed, and the list grows to four. If the second item matches, idx is 1, that item is
		// removed, and the new entry takes index 0.
		int idx = 0;
		for (ShareItem item : mItems)
		{
			if (item.packageName.equals(packageValue))
			{
				break;
			}

			++idx;
		}

		if (idx != mItems.size())
		{
			mItems.remove(idx);
		}

		mItems.add(0, aShareItem);

	}


	public String getPackageName(int position)
	{
		return mItems.get(position).packageName;
	}

	@Override
	public int getCount() 
	{
        return mItems.size();
	}

	@Override
	public ShareItem getItem(int position) 
	{
        return mItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0, so positions, not ids, identify rows.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;
	    ViewHolder holder;
	    
	    if (null == convertView)
	    {
			Resources resources = mContext.getResources();
			holder = new ViewHolder();
			LinearLayout layout = new LinearLayout(mContext);
			rowView = layout;
			layout.setOrientation(LinearLayout.HORIZONTAL);
			int itemHeight = resources.getDimensionPixelSize(R.dimen.share_item_height);
			layout.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT , itemHeight));
			int padding = resources.getDimensionPixelSize(R.dimen.share_padding);
			layout.setPadding(padding, padding, padding, padding);
			

        	// add logo
			holder.appIcon = new ImageView(mContext);
			holder.appIcon.setAdjustViewBounds(true);
			layout.addView(holder.appIcon);
			
			// add label
			holder.appName = new TextView(mContext);
			holder.appName.setSingleLine();
			// getDimension already returns pixels, so the size is set in PX units to keep it from
			// being scaled a second time.
			holder.appName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					resources.getDimension(R.dimen.share_textSize));
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			labelParams.leftMargin = padding;
			labelParams.gravity = Gravity.CENTER_VERTICAL;
			layout.addView(holder.appName, labelParams);
			
			rowView.setTag(holder);
	    }
	    else
	    {
	    	holder = (ViewHolder)rowView.getTag();
	    }

	    // assign values
        ShareItem aItem = getItem(position);
        // Both branches leave a holder, so a recycled row is simply refilled with the item at this
        // position.
        holder.appName.setText(aItem.appName);
        holder.appIcon.setImageDrawable(aItem.appIcon);        
	    
	    return rowView;
	}
	

}
