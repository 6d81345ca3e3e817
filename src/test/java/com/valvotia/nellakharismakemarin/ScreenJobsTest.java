package com.valvotia.nellakharismakemarin;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

public class ScreenJobsTest {
    @SuppressWarnings("unchecked")
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio478796.class);
}
