package com.browserstack;

import com.android.build.api.artifact.ScopedArtifact;
import com.android.build.api.variant.AndroidTest;
import com.android.build.api.variant.ApplicationAndroidComponentsExtension;
import com.android.build.api.variant.ScopedArtifacts;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskProvider;

/**
 * The plug-in's start: remembers the project and, once the Android application plug-in is
 * applied, rewrites each variant's androidTest classes with AndroidTransformTask.
 */
public class AndroidTransformPlugin implements Plugin<Project> {

    /**
     * Applies the plug-in to an app's project.
     * @param project The app's project
     */
    @Override
    public void apply(Project project) {
        UtilityMethods.setProject(project);
        project.getPluginManager().withPlugin("com.android.application", plugin -> {
            ApplicationAndroidComponentsExtension androidComponents = project.getExtensions().getByType(ApplicationAndroidComponentsExtension.class);
            androidComponents.onVariants(androidComponents.selector().all(), variant -> {
                AndroidTest androidTest = variant.getAndroidTest();
                if (androidTest != null) {
                    TaskProvider<AndroidTransformTask> task = project.getTasks().register(androidTest.getName() + "AndroidTransform", AndroidTransformTask.class);
                    androidTest.getArtifacts().forScope(ScopedArtifacts.Scope.ALL).use(task).toTransform(ScopedArtifact.CLASSES.INSTANCE,
                        AndroidTransformTask::getAllJars, AndroidTransformTask::getAllDirectories, AndroidTransformTask::getOutput);
                }
            });
        });
    }
}
