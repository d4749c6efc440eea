/*
 * Wraps lookups and calls on the Jetpack Navigation controller so that any exception is caught and
 * logged instead of thrown. Lookup methods return null when no controller is found and navigateUp
 * returns false, while the other calls simply do nothing on failure. A null controller passed to
 * an action method therefore only produces a logged failure.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.zenvira.library.Log;

/** Utility for using jetpack fragment navigation code. This requires your project to support jetpack components.*/
public class NavHelper {
    public static final String TAG = "NavHelper";

    public static NavController findNavController(Activity activity, int id) {
        try {
            // AppCompat activities are first searched by fragment id in the support fragment
            // manager, and if that finds nothing the view-based lookup below runs with the same
            // id.
            if(activity instanceof AppCompatActivity) {
                AppCompatActivity compatActivity = (AppCompatActivity) activity;
                NavController controller = findNavController(compatActivity.getSupportFragmentManager(), id);
                if(controller != null)
                    return controller;
            }

            // Throws when the view with this id has no controller, and the catch turns that into a
            // null result.
            return Navigation.findNavController(activity, id);
        } catch (Exception e) {
            Log.e(TAG, "Failed to find nav controller from activity: " + e.getMessage());
        }

        return null;
    }

    public static void navigateTo(NavController controller, int graphId, Bundle arguments, NavOptions navOptions) {
        try {
            controller.navigate(graphId, arguments, navOptions);
        } catch (Exception e) {
            Log.e(TAG, "Failed to navigate: " + e.getMessage());
        }
    }

    public static boolean navigateUp(NavController controller) {
        try {
            // A false result means either that nothing was popped or that the call failed.
            return controller.navigateUp();
        } catch (Exception e) {
            Log.e(TAG, "Failed to navigate up: " + e.getMessage());
        }
        return false;
    }

    public static void popBack(NavController controller) {
        try {
            controller.popBackStack();
        } catch (Exception e) {
            Log.e(TAG, "Failed to pop back stack: " + e.getMessage());
        }
    }

    public static void popBackTo(NavController controller, int destinationId) {
        try {
            // The inclusive flag is true, so destinationId itself is popped as well, leaving the
            // entry below it on top.
            controller.popBackStack(destinationId, true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to pop back stack: " + e.getMessage());
        }
    }

    public static void setGraph(NavController controller, int graphResId) {
        // Passes null arguments, so the start destination receives none.
        setGraph(controller, graphResId, null);
    }

    public static void setGraph(NavController controller, int graphResId, Bundle startDestArgs) {
        try {
            controller.setGraph(graphResId, startDestArgs);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set graph: " + e.getMessage());
        }
    }

    public static NavController findNavController(FragmentManager manager, int res) {
        try {
            // If the fragment at this id is not a NavHostFragment the cast throws and is logged,
            // giving null.
            NavHostFragment navHostFragment = (NavHostFragment) manager.findFragmentById(res);
            if(navHostFragment != null) {
                return navHostFragment.getNavController();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to find nav controller from fragment manager: " + e.getMessage());
        }

        return null;
    }

    public static NavController findNavController(View view) {
        try {
            // Searches the view and its parents for a controller, and a failed search throws and
            // becomes null here.
            return Navigation.findNavController(view);
        } catch (Exception e) {
            Log.e(TAG, "Failed to find nav controller: " + e.getMessage());
        }

        return null;
    }
}
