/*
 * Builds a QueryMdToMethMetadataProducer from the application info of an MddCommon. get delegates
 * to provide, which fetches MddCommon from the provider at call time and passes it to the static
 * create. Each call yields a new producer.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

import com.e1c.g5rt.appengine.core.mdd.common.MddCommon;

@DaggerGenerated
public final class ServiceFactory implements Factory<QueryMdToMethMetadataProducer> {

    private final Provider<MddCommon> commonProvider;

    public ServiceFactory(Provider<MddCommon> commonProvider) {

        this.commonProvider = commonProvider;
    }

    @Override
    public QueryMdToMethMetadataProducer get() {

        return provide();
    }

    public QueryMdToMethMetadataProducer provide() {

        // The provider is queried on every call, so each producer reflects whatever MddCommon is
        // supplied at that moment.
        return create(commonProvider.get());
    }

    public static ServiceFactory createFromProvider(Provider<MddCommon> commonProvider) {

        return new ServiceFactory(commonProvider);
    }

    public static QueryMdToMethMetadataProducer create(MddCommon common) {

        return new QueryMdToMethMetadataProducer(common.appInfo());
    }
}
