/*
 * Empty abstract base over AppCompatActivity that adds no members.
 */
package com.brirator.aircabdriver.activity;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
