// Stand-in for the native game engine's activity, which is not part of this project:
// it only shows the game folder that the launcher hands it.
package com.cynoria.mkxpz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView gamePath = new TextView(this);
        gamePath.setText(getIntent().getStringExtra("com.cynoria.mkxpz.EXTRA_GAME_PATH"));
        setContentView(gamePath);
    }
}
