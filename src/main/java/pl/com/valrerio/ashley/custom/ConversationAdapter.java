/*
 * Binds each Message of a list into one inflated row: it fills in author and text, then picks the
 * row's side and text colour from whether the contact said it. The list is kept by reference, not
 * copied, so getItemCount and binding always read the owner's current contents. The owner must
 * still notify the adapter when the list changes before new rows show. A holder looks up its two
 * TextViews and sets the font once when it is created, while onBindViewHolder runs again each time
 * a recycled holder takes a new position.
 */
package pl.com.valrerio.ashley.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.model.Message;

/**
 * Shows the live message list of PlotHandler. The contact's lines sit on the left in white, the
 * player's on the right in glow_light.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.MessageViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's own list object; an empty list shows no rows.
     */
    private List<Message> messages;

    public ConversationAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.message_item_layout, parent, false);
        return new MessageViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // position comes from RecyclerView and is valid only while the list's size matches what
        // the adapter was last told, otherwise get throws.
        Message message = messages.get(position);
        holder.author.setText(message.getAuthorName());
        holder.text.setText(message.getText());
        // Both branches set gravity and colour, because holders are recycled.
        if (message.isContactSaid()) {
            ((LinearLayout) holder.itemView).setGravity(Gravity.START);
            // itemView is cast to LinearLayout, so the root of message_item_layout must be one;
            // START and END follow the layout direction, so in a left-to-right locale START is the
            // left side.
            holder.text.setTextColor(AppUtils.getColor(context, R.color.white));
        } else {
            ((LinearLayout) holder.itemView).setGravity(Gravity.END);
            holder.text.setTextColor(AppUtils.getColor(context, R.color.glow_light));
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        private TextView author;
        private TextView text;

        public MessageViewHolder(View itemView, Context context) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.message_author);
            text = (TextView) itemView.findViewById(R.id.message_text);
            // Only the message text gets the app font, and only once per holder rather than on
            // every bind; the author keeps the layout's font.
            AppUtils.setFont(text, context, AppUtils.APP_FONT_PATH);
        }
    }
}
