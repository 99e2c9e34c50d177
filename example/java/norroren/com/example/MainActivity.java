/*
 * Fills the screen and tells the SDK what to record. The card number view is marked for masking in
 * onCreate, before any frame can be drawn. Sign-in reports the typed e-mail as the identity and
 * adds a user property. Buy reports a Purchase event and adds a session property.
 */
package norroren.com.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import norroren.com.Norroren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The example app's one screen: an e-mail field with a sign-in button, a buy button, a card number
 * the app marks as sensitive, and a scrolling list of products.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Fifty rows, Product 1 through Product 50, for the swipes to scroll.
        List<String> products = new ArrayList<>();
        for (int i = 1; i <= 50; i++) {
            products.add("Product " + i);
        }
        ((ListView) findViewById(R.id.products)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, products));

        Norroren.markViewAsSensitiveInformation(findViewById(R.id.card_number));

        // Captured by the listener and read at click time, so the identity is whatever the field
        // holds when sign-in is tapped.
        final EditText email = findViewById(R.id.email);
        findViewById(R.id.sign_in).setOnClickListener(view -> {
            Norroren.identify(email.getText().toString());
            HashMap<String, Object> user = new HashMap<>();
            user.put("plan", "premium");
            Norroren.addUserProperties(user);
        });
        findViewById(R.id.buy).setOnClickListener(view -> {
            HashMap<String, Object> purchase = new HashMap<>();
            purchase.put("product", "Product 1");
            // Stored as a Double, so the event carries a decimal price.
            purchase.put("price", 9.99);
            Norroren.track("Purchase", purchase);
            HashMap<String, Object> cart = new HashMap<>();
            cart.put("items", 1);
            Norroren.addSessionProperties(cart);
        });
    }
}
