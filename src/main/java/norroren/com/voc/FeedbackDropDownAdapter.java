/*
 * Backs a spinner whose first row is a placeholder and whose other rows come either from the
 * generator's topics or from one question's answers, depending on the topic-selector flag. Every
 * position above zero maps to list index position minus one, in counting, item lookup, both row
 * views and selection. Each row's text is set through a ViewHolder that is given its topic or
 * answer model before its TextView. A user selection writes the chosen id and label back into the
 * question, and in topic mode also reports the raw position to the generator.
 */
package norroren.com.voc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import norroren.com.analyticsdk.R;

import timber.log.Timber;

public class FeedbackDropDownAdapter extends ArrayAdapter implements AdapterView.OnItemSelectedListener {

    private boolean didCallOnItemSelectedFirstTime = false; //Indicates if onItemSelected has been called on a spinner once
                                                            //The spinner calls this method once even if no item is selected
                                                            //based on its initial selection. We don't want to change data source in that case.

    private boolean isTopicSelector = false;
    /**
     * Supplies topics by index and receives topic selections; its getAllTopics list also backs the
     * superclass count used in topic mode.
     */
    private FeedbackFragmentGenerator fragmentGenerator;
    /**
     * Question whose answers fill the rows outside topic mode and which stores the current
     * selection; when null outside topic mode, only the placeholder row remains.
     */
    private FeedbackQuestionsModel question;

    /**
     * The superclass list is the generator's topic list, so getCount in topic mode follows its
     * size while answer mode ignores it.
     */
    public FeedbackDropDownAdapter(FeedbackFragmentGenerator dataSource, Context context, FeedbackQuestionsModel question) {
        super(context, R.layout.norroren_dropdown_layout, dataSource.getAllTopics());
        fragmentGenerator = dataSource;
        this.question = question;
    }

    /**
     * Placeholder text is the question's stored answer text once a choice was made, otherwise
     * 'Choose...'. Example: after picking 'Blue', row zero in the closed spinner reads 'Blue';
     * after reselecting row zero the text is cleared and it reads 'Choose...' again.
     */
    private String firstItemText() {
        String text = (question != null) ? question.getAnswerText() : null;
        if (text != null) {
            return text;
        }

        return "Choose...";
    }

    public void setTopicSelector(boolean topicSelector) {
        isTopicSelector = topicSelector;
    }

    /**
     * Example: three answers outside topic mode give four rows; with neither topic mode nor a
     * question the count is one.
     */
    @Override
    public int getCount() {
        if (isTopicSelector) {
            return super.getCount() + 1; //Plus one for first dummy cell which says 'Choose...'
        }
        else if (question != null) {
            return question.getAnswers().size() + 1; //Plus one for first dummy cell which says 'Choose...'
        }

        return 1;
    }

    @Override
    public Object getItem(int i) {
        if (i == 0) {
            //Default first cell.
            return firstItemText();
        }

        //Since now there's one more cell on top so get content now one less than the index invoked for
        i = i - 1;
        FeedbackTopicsModel topicFromIndex = null;

        if (isTopicSelector) {
            topicFromIndex = fragmentGenerator.dropDownTopicForIndex(i);
        }

        FeedbackAnswersModel answerAtIndex = null;

        // An answer is looked up only when no topic was found, so in topic mode a null topic falls
        // through to the question's answers.
        if (topicFromIndex == null && question != null && i < question.getAnswers().size()) {
            answerAtIndex = question.getAnswers().get(i);
        }

        return (topicFromIndex != null) ? topicFromIndex.getTopicText() : answerAtIndex.getLabel();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        try {
            // A new row and fresh holder are made only when nothing is recycled; a recycled view
            // reuses its tagged holder and keeps the models it last held until they are replaced
            // below.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.norroren_dropdown_layout, viewGroup, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                // The placeholder row writes its text after binding the TextView, so the label
                // written from any model the holder still holds is overwritten.
                if (i == 0) {
                    holder.setOptionTextView(convertView.findViewById(R.id.dropdown_item_text));
                    holder.optionTextView.setText(firstItemText());
                    return convertView;
                }

                i = i - 1;

                if (isTopicSelector) {
                    holder.setTopicModel(fragmentGenerator.dropDownTopicForIndex(i));
                }
                else if (question != null && i < question.getAnswers().size()){
                    holder.setAnswersModel(question.getAnswers().get(i));
                }

                // Binding happens after the model is stored because setOptionTextView reads that
                // model to pick the label.
                holder.setOptionTextView(convertView.findViewById(R.id.dropdown_item_text));
            }

        }
        catch (Exception ex) {
            // The failure is only logged and the row is returned as far as it was built, so the
            // list keeps rendering.
            Timber.e("Exception creating cell " + ex.getMessage());
        }

        return convertView;
    }

    /**
     * Same binding as getView but with the item layout, and here the placeholder row shows the
     * ChooseText string resource instead of the stored answer text.
     */
    @Override
    public View getDropDownView (int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        try {
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.norroren_dropdown_layout_item, viewGroup, false);
                holder = new ViewHolder();
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            if (holder != null) {
                if (i == 0) {
                    holder.setOptionTextView(view.findViewById(R.id.dropdown_item_text));
                    holder.optionTextView.setText(R.string.ChooseText);
                    return view;
                }

                i = i - 1;

                if (isTopicSelector) {
                    holder.setTopicModel(fragmentGenerator.dropDownTopicForIndex(i));
                }
                else if (question != null && i < question.getAnswers().size()){
                    holder.setAnswersModel(question.getAnswers().get(i));
                }

                holder.setOptionTextView(view.findViewById(R.id.dropdown_item_text));
            }

        }
        catch (Exception ex) {
            Timber.e("Exception creating cell " + ex.getMessage());
        }

        return view;
    }

    /** The following delegates are only for a spinner */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first callback comes from the spinner's initial selection rather than the user, so
        // it returns before any answer is written.
        if (!didCallOnItemSelectedFirstTime) {
            didCallOnItemSelectedFirstTime = true;
            return;
        }

        // Example: position 2 selects index 1, the second topic or answer; position 0 clears the
        // question's answer id and text.
        if (position > 0) {
            //Since zeroth cell is always default so index on by one ahead
            int index = position - 1;

            FeedbackTopicsModel topicFromIndex = null;

            if (isTopicSelector) {
                topicFromIndex = fragmentGenerator.dropDownTopicForIndex(index);
            }

            FeedbackAnswersModel answerAtIndex = null;

            if (topicFromIndex == null && question != null && index < question.getAnswers().size()) {
                answerAtIndex = question.getAnswers().get(index);
            }

            String textToSet = (topicFromIndex != null) ? topicFromIndex.getTopicText() : answerAtIndex.getLabel();
            String idToSet = (topicFromIndex != null) ? topicFromIndex.getTopicAnswerId() : answerAtIndex.getId();

            Timber.d("topic_test tapped topic: " + textToSet);
            if (question != null) {
                question.setSelectedAnswerId(idToSet);
                question.setAnswerText(textToSet);
            }
        } else {
            if (question != null) {
                question.setSelectedAnswerId(null);
                question.setAnswerText(null);
            }
        }

        // The raw position, placeholder included, is passed on, so the generator receives position
        // 0 when the choice is cleared.
        if (isTopicSelector && question != null) {
            fragmentGenerator.dropDownDidSelectIndex(question, position);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Holds one row's TextView and the models bound to it; only the model matching the current
     * mode is read when the text is set.
     */
    protected class ViewHolder {
        TextView optionTextView; //Main selector for this cell
        FeedbackTopicsModel topicModel; //Topic that is bound to this view
        FeedbackAnswersModel answersModel;

        public void setTopicModel(FeedbackTopicsModel topicModel) {
            this.topicModel = topicModel;
        }

        public void setAnswersModel(FeedbackAnswersModel answersModel) {
            this.answersModel = answersModel;
        }

        public void setOptionTextView(TextView optionTextView) {
            this.optionTextView = optionTextView;

            if (isTopicSelector) {
                 if (topicModel != null) {
                    this.optionTextView.setText(topicModel.getTopicText());
                }
            }
            else if (answersModel != null) {
                this.optionTextView.setText(answersModel.getLabel());
            }
        }
    }
}
