package norroren.com.example;

import android.app.Application;

import norroren.com.Norroren;

/**
 * The example host app: it starts the SDK when the app starts, as the SDK's users do.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Norroren.initialize(this);
    }
}
