/*
 * Feeds a list of program resources to ProgramResourceHolder rows, all of one view type. Each bind
 * gives the holder a callback that forwards menu actions to the listener passed to the
 * constructor, skipping them while that listener is null. Every holder gets dispose called when
 * RecyclerView recycles it or fails to recycle it.
 */
package com.lorbefen.homegenieplus.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.data.ProgramResource;

import java.util.ArrayList;

public class ProgramResourceRecyclerViewAdapter extends RecyclerView.Adapter<ProgramResourceHolder>
{
    /**
     * The only view type; getItemViewType returns it for every position, so onCreateViewHolder
     * always takes this branch.
     */
    private static final int VIEW_TYPE_MEDIA_FILE_RESOURCE = 0;

    /**
     * Kept by reference, so the owner must notify the adapter after changing it.
     */
    private ArrayList<ProgramResource> resourceList;
    private ProgramResourceHolder.ResourceItemActionCallback listener;


    public ProgramResourceRecyclerViewAdapter(ArrayList<ProgramResource> resourceList, ProgramResourceHolder.ResourceItemActionCallback listener)
    {
        this.resourceList = resourceList;
        this.listener = listener;
    }

    @Override
    public ProgramResourceHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
    {
        switch (viewType)
        {
            case VIEW_TYPE_MEDIA_FILE_RESOURCE:
                return ProgramResourceHolder.getInstance(viewGroup);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramResourceHolder holder, int position)
    {
        // A new forwarding callback is made per bind, so the listener is read when each action
        // happens.
        holder.setItem(position, resourceList.get(position),
                new ProgramResourceHolder.ResourceItemActionCallback()
                {
                    @Override
                    public void onResourceActionRename(ProgramResource resource)
                    {
                        if (listener != null)
                            listener.onResourceActionRename(resource);
                    }

                    @Override
                    public void onResourceActionEditDescription(ProgramResource resource)
                    {
                        if (listener != null)
                            listener.onResourceActionEditDescription(resource);
                    }

                    @Override
                    public void onResourceActionEditData(ProgramResource resource)
                    {
                        if (listener != null)
                            listener.onResourceActionEditData(resource);
                    }

                    @Override
                    public void onResourceActionDelete(ProgramResource resource)
                    {
                        if (listener != null)
                            listener.onResourceActionDelete(resource);
                    }
                }
        );
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull ProgramResourceHolder holder)
    {
        // The super result is returned unchanged, so RecyclerView's default decision stands.
        holder.dispose();
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewRecycled(@NonNull ProgramResourceHolder holder)
    {
        // The holder's dispose hook runs after the default recycling.
        super.onViewRecycled(holder);
        holder.dispose();
    }

    @Override
    public int getItemViewType(int position)
    {
        return VIEW_TYPE_MEDIA_FILE_RESOURCE;
    }

    @Override
    public int getItemCount()
    {
        return resourceList.size();
    }
}
