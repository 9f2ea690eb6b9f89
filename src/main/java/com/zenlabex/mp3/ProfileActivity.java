package com.zenlabex.mp3;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity with no code of its own beyond AppCompatActivity.
 */
public class ProfileActivity extends AppCompatActivity {
}
