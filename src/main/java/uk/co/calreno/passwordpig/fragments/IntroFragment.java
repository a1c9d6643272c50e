/*
 * Shows one of three introduction screens, chosen by a string argument, by filling a shared layout
 * with a matching image and caption. newInstance stores the choice in the fragment's arguments,
 * onCreate reads it back, and onCreateView uses it to decide which extra views to reveal. Only the
 * last screen has a button, and it closes the host activity.
 */
package uk.co.calreno.passwordpig.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.calreno.passwordpig.R;

public class IntroFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onCreate; both must use it for the choice to carry
     * over.
     */
    private static final String SCREEN = "screen";

    private String screen;

    /**
     * The choice is stored in the arguments bundle, which the framework keeps when it recreates
     * the fragment, so the screen survives recreation.
     */
    public static IntroFragment newInstance(String screen) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putString(SCREEN, screen);
        fragment.setArguments(args);
        return fragment;
    }
    public IntroFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            screen = getArguments().getString(SCREEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);

        TextView text_welcome = (TextView)view.findViewById(R.id.text_welcome);
        TextView text = (TextView)view.findViewById(R.id.text);
        ImageView image = (ImageView)view.findViewById(R.id.image);
        Button button_get_started = (Button)view.findViewById(R.id.button_get_started);

        // A value other than "one", "two" or "three" matches no case and leaves the layout as
        // inflated.
        switch (screen) {
            case "one":
                // Only the first screen reveals the welcome heading.
                text_welcome.setVisibility(View.VISIBLE);
                image.setImageDrawable(getResources().getDrawable(R.drawable.intro_image_1));
                text.setText("All your passwords and other secret stuff in one safe, secure place");
                break;

            case "two":
                image.setImageDrawable(getResources().getDrawable(R.drawable.intro_image_2));
                text.setText("Bank level security to ensure your data is only accessible by you");
                break;

            case "three":
                // Only the last screen shows the get-started button; tapping it finishes the host
                // activity and so ends the introduction.
                button_get_started.setVisibility(View.VISIBLE);
                button_get_started.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                image.setImageDrawable(getResources().getDrawable(R.drawable.intro_image_3));
                text.setText("Accessible from all your devices: mobile, tablet or desktop");
                break;
        }

        return view;
    }
}
