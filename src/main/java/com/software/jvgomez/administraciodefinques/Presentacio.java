package com.software.jvgomez.administraciodefinques;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class Presentacio extends AppCompatActivity {

    private final static long RETARD = 4000; /* dura 4 segons */
    Boolean hiHaFinques = false;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentacio);

        //Identificacio de l'imatge
        ImageView iv = findViewById(R.id.imageLogo);

        //Animació per l'imatge del logo
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anima_logo);
        iv.startAnimation(anim);

        //Creamos un Timer para que duerma durante unos segundos
        TimerTask tTask = new TimerTask() { public void run () {

            //Finalment obrim l'Intent de selecció de finca (TriaFinca.java)
            Intent mainIntent = new Intent().setClass(
                    Presentacio.this, TriaFinca.class);
            startActivity(mainIntent);
            finish();
        }
        };
        //Defimim el temps en tasca que hem creat
        timer = new Timer();
        timer.schedule(tTask,RETARD );
    }

    //Si es surt abans dels 4 segons, el Timer ja no obre TriaFinca
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
