/*
 * Shows a full-screen audio visualizer once the app holds the RECORD_AUDIO permission. When the
 * permission is already granted, onViewCreated hides the enable prompt and starts drawing at once.
 * Otherwise it hides the visualizer and shows a button that requests the permission through
 * Dexter. A grant tells PlaybackService to enable its visualizer and then starts drawing; a denial
 * leaves the prompt showing.
 */
package com.music.video.player.hdxo.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.music.video.player.hdxo.R;
import com.music.video.player.hdxo.service.PlaybackService;
import com.music.video.player.hdxo.visualizer.VisualizerManager;
import com.music.video.player.hdxo.visualizer.VisualizerView;

public class VisualizerFragment extends Fragment {
    private VisualizerView visualizerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visuslizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        visualizerView = view.findViewById(R.id.visualizer_full_view);
        if(hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)){
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
            startVisualizer();
        } else {
            view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.visualizer_full_view).setVisibility(View.GONE);
            // The permission request runs only when the button is tapped, not when the screen
            // opens.
            view.findViewById(R.id.btn_enable_visualizer).setOnClickListener(v -> {
                Dexter.withActivity(requireActivity())
                        .withPermission(Manifest.permission.RECORD_AUDIO)
                        .withListener(new BasePermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                super.onPermissionGranted(response);
                                view.findViewById(R.id.visualizer_full_view).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.layout_enable_visualizer).setVisibility(View.GONE);
                                // The views are swapped first, then PlaybackService receives
                                // action_enable_visualizer, and only after that does drawing
                                // start.
                                Intent intent = new Intent(requireContext(), PlaybackService.class);
                                intent.setAction("action_enable_visualizer");
                                requireContext().startService(intent);

                                startVisualizer();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                // A denial only runs the base listener, so the prompt and button
                                // stay visible for another try.
                                super.onPermissionDenied(response);
                            }
                        }).check();
            });
        }
    }

    void startVisualizer(){
        // The view is registered with the VisualizerManager singleton even when it is null; only
        // the startDrawing call is guarded.
        VisualizerManager.getInstance().setVisualizer(visualizerView);
        if (visualizerView != null){
            visualizerView.startDrawing();
        }
    }

    private boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... permissions) {
        // Below Android 6.0, permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Every listed permission must be granted, and the first one missing returns false. The
        // @Size annotation asks for at least one permission.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
