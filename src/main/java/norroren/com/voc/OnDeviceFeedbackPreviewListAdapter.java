/*
 * List adapter that shows one row per feedback project JSON, giving each a text of its projectId
 * plus a status note, and a coloured status dot. getView inflates or reuses a row, stores the item
 * in the row's holder, then binds the text and the dot. Both of these read the stored JSON, so
 * setInstanceModel has to run before the two setters.
 */
package norroren.com.voc;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import norroren.com.analyticsdk.R;

import java.util.List;

import org.json.JSONObject;

import timber.log.Timber;

public class OnDeviceFeedbackPreviewListAdapter extends ArrayAdapter {

    /**
     * The list is handed to ArrayAdapter, which backs getCount and getItem.
     */
    OnDeviceFeedbackPreviewListAdapter(List<JSONObject> instancesList, Context context) {
        super(context, R.layout.feedback_preview_row, instancesList);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            ViewHolder holder;
            // A new row gets a fresh holder stored as its tag; a recycled row brings back its
            // holder, still holding the previous row's JSON until it is replaced below.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.feedback_preview_row, parent, false);
                holder = new ViewHolder();
                row.setTag(holder);
            }
            else {
                holder = (ViewHolder) row.getTag();
            }
            if (holder != null) {
                Object obj = getItem(position);
                // A non-JSON item leaves the recycled holder's earlier model in place.
                if (obj instanceof JSONObject) {
                    holder.setInstanceModel((JSONObject) obj);
                }
                holder.setOptionTextView(row.findViewById(R.id.feedback_preview_item_text));
                holder.setStatusIndicator(row.findViewById(R.id.feedback_preview_item_indicator));
            }

            return row;
        } catch (Exception e) {
            Timber.e("Exception creating cell " + e.getMessage());
        }
        return row;
    }

    protected class ViewHolder {

        TextView optionTextView;
        View statusIndicator;
        JSONObject instanceModel;

        void setInstanceModel(JSONObject model) {
            instanceModel = model;
        }

        public void setStatusIndicator(View indicator) {
            statusIndicator = indicator;
            if (instanceModel != null) {
                // The defaults mark the row disabled. A missing "disabled" key throws before
                // targeting is read, so the row keeps the disabled colour, and a missing
                // "targetingnativeandroid" key leaves targeting false.
                boolean disabled = true;
                boolean targeting = false;
                try {
                    disabled = instanceModel.getBoolean("disabled");
                    targeting = instanceModel.getBoolean("targetingnativeandroid");
                } catch (Exception e) {
                }

                try {
                    Drawable indicatorBackground;
                    // mutate: drawables of one resource share their state, so recolouring one
                    // without it would recolour every row's indicator.
                    indicatorBackground = ContextCompat.getDrawable(getContext(), R.drawable.round_button_selected).mutate();
                    int indicatorColor = ContextCompat.getColor(getContext(), R.color.feedback_preview_indicator_enabled);
                    // Only disabled false together with targeting true keeps the enabled colour.
                    if (disabled || !targeting) {
                        indicatorColor = ContextCompat.getColor(getContext(), R.color.feedback_preview_indicator_disabled);
                    }
                    // The drawable's class decides how its colour is set; a type not listed keeps
                    // its own colour.
                    if (indicatorBackground instanceof ShapeDrawable) {
                        ((ShapeDrawable) indicatorBackground).getPaint().setColor(indicatorColor);
                    } else if (indicatorBackground instanceof GradientDrawable) {
                        ((GradientDrawable) indicatorBackground).setColor(indicatorColor);
                    } else if (indicatorBackground instanceof ColorDrawable) {
                        ((ColorDrawable) indicatorBackground).setColor(indicatorColor);
                    }

                    statusIndicator.setBackground(indicatorBackground);
                } catch (Exception e) {
                    Timber.e("Exception setting preview status " + e.getMessage());
                }
            }
        }

        void setOptionTextView(TextView textView) {
            optionTextView = textView;
            if (instanceModel != null) {
               try {
                   // getInt throws when projectId is missing, and the catch then leaves the text
                   // view unchanged, showing whatever a recycled row last held.
                   String elementText = Integer.toString(instanceModel.getInt("projectId"));
                   boolean disabled = true;
                   boolean targeting = false;
                   try {
                       disabled = instanceModel.getBoolean("disabled");
                       targeting = instanceModel.getBoolean("targetingnativeandroid");
                   } catch (Exception e) {
                   }
                   String projectText = null;
                   // Disabled wins over targeting: projectId 42 with disabled false and targeting
                   // false reads "42 Not enabled for Android.", and with disabled true it reads
                   // "42 Disabled".
                   if (disabled) {
                       projectText = "Disabled";
                   } else if (!targeting){
                       projectText = "Not enabled for Android.";
                   }
                   if (projectText != null) {
                       elementText = elementText + " " + projectText;
                   }
                   if (elementText.equals("")) {
                       Timber.e("Exception setting preview status ");
                   }
                   optionTextView.setText(elementText);
               } catch (Exception e) {
                   Timber.e("Exception setting preview text " + e.getMessage());
               }
            }
        }
    }
}
