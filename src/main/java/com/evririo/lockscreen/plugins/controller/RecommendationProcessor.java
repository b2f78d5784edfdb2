/*
 * Applies an incoming enable or disable recommendation to a repository and then calls a subclass
 * hook. An enabled setter is put into the store before onEnabled runs, and a disabled one is
 * removed before onDisabled runs, so subclasses see the repository already updated.
 */
package com.evririo.lockscreen.plugins.controller;

import com.evririo.lockscreen.theme.server.RecommendationConsumer;
import com.evririo.lockscreen.utils.AbstractObjectStore;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.OnOffApp;
import com.google.common.base.Preconditions;

/**
 * processor  works for repository administration
 * @param <SetterType> is setter related implementation
 */
public abstract class RecommendationProcessor<SetterType extends OnOffApp> implements RecommendationConsumer<SetterType> {
    private static final String TAG = RecommendationConsumer.class.getSimpleName();
    private final AbstractObjectStore<SetterType> repository;

    public RecommendationProcessor(AbstractObjectStore<SetterType> repository) {
        // A null repository fails here with a NullPointerException, not later on the first
        // recommendation.
        this.repository = Preconditions.checkNotNull(repository);
    }

    public void processRecommendation(SetterType setter){
        Logger.d(TAG, "processRecommendation: " + setter);
        try {
            if (setter.isEnable()) {
                repository.putObject(setter);
                onEnabled(setter);
            } else {
                repository.removeObject(setter);
                onDisabled(setter);
            }
        } catch (DAOException e) {
            Logger.w(TAG, e);
        }
    }

    protected AbstractObjectStore<SetterType> getRepository() {
        return repository;
    }

    protected abstract void onDisabled(SetterType setter);

    protected abstract void onEnabled(SetterType setter);

}
