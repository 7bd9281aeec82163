/*
 * Shows a ContactGroup as RecyclerView rows of name and thumbnail, styling each name by whether
 * the contact is active. Holders are built once with the app font, and each rebind only swaps
 * text, image, color and shadow.
 */
package pl.com.valrerio.ashley.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.model.ContactGroup;

public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactsRecyclerViewAdapter.ItemViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference; rows read the group's current contact list at bind time, and the item
     * count comes from the same group, so positions line up.
     */
    private ContactGroup contactList;

    public ContactsRecyclerViewAdapter(Context context, ContactGroup contactList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.contactList = contactList;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.contact_list_item_layout, parent, false);
        return new ItemViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Contact item = contactList.getContactList().get(position);
        holder.title.setText(item.getContactName());
        holder.thumbnailImage.setImageResource(item.getThumbnailPhotoId());
        // Active names get white text with a 10-pixel glow; inactive ones get grey text with a
        // zero-radius shadow, which removes any glow left on a recycled row.
        if (item.isActive()) {
            holder.title.setTextColor(AppUtils.getColor(context, R.color.white));
            holder.title.setShadowLayer(10, 0, 0, AppUtils.getColor(context, R.color.glow_light));
        } else {
            holder.title.setTextColor(AppUtils.getColor(context, R.color.grey));
            holder.title.setShadowLayer(0, 0, 0, AppUtils.getColor(context, R.color.grey));
        }
    }

    /**
     * Splits the row width by LinearLayout weight, totalling 4 either way: a count of 2 gives
     * counter 1 and name 3, while 0 or below gives counter 0 and name 4.
     */
    private static void setUnreadMessageCounter(TextView unreadMessageCounter,
                                                TextView contactName, int counterValue) {
        if (counterValue > 0) {
            changeWeight(unreadMessageCounter, 1);
            changeWeight(contactName, 3);
        } else {
            changeWeight(unreadMessageCounter, 0);
            changeWeight(contactName, 4);
        }
    }

    /**
     * The cast requires the view to sit in a LinearLayout; the weight is changed on the existing
     * params object.
     */
    private static void changeWeight(View view, float weight) {
        LinearLayout.LayoutParams counterParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        counterParams.weight = weight;
    }

    @Override
    public int getItemCount() {
        return contactList.getContactListCount();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView thumbnailImage;

        /**
         * Lookups and font setup happen once per holder, so binds skip them.
         */
        public ItemViewHolder(View itemView, Context context) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.sender_name);
            AppUtils.setFont(title, context, AppUtils.APP_FONT_PATH);
            thumbnailImage = (ImageView) itemView.findViewById(R.id.item_thumbnail_image);
        }
    }

}
