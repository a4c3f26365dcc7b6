/*
 * Collects the items from every page of a paged API into one list. Builder.requesting starts an
 * immutable Steps chain. That chain fixes the executor, the item extractor, the next-token reader
 * and the token setter, and build wraps the final Steps. execute sends the request, appends the
 * page's items, reads the token and writes it back into the same request object. Because that
 * object is mutated, after execute it holds the last token that was set, and a second execute
 * starts from there.
 */
package pl.beltenex.commons.aws.cqrs.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Reads every page of a paged request: each next token is written into the same request, which is
 * then sent again, until a page has no next token.
 */
public class BatchQuery<REQ, RES, T> {

    private final Steps<REQ, RES, T> steps;

    private BatchQuery(Steps<REQ, RES, T> steps) {
        this.steps = steps;
    }

    public List<T> execute() {
        List<T> results = new ArrayList<>();
        while (true) {
            // execute applies all four functions, so every step must have been set before it runs.
            RES page = steps.executor.apply(steps.request);
            // The extractor must return a list, never null, because ArrayList.addAll rejects null.
            results.addAll(steps.results.apply(page));
            String token = steps.nextToken.apply(page);
            if (token == null) {
                return results;
            }
            steps.tokenSetter.accept(token, steps.request);
        }
    }

    public static class Builder {

        public <REQ> Steps<REQ, Object, Object> requesting(REQ request) {
            // Every step starts as null and the result and item types start as Object, until the
            // later steps replace them.
            return new Steps<>(request, null, null, null, null);
        }
    }

    /**
     * The builder's steps after the request; each step fixes the types the next step's lambdas use.
     */
    public static final class Steps<REQ, RES, T> {

        private final REQ request;
        private final BiConsumer<String, REQ> tokenSetter;
        private final Function<REQ, RES> executor;
        private final Function<RES, List<T>> results;
        private final Function<RES, String> nextToken;

        private Steps(REQ request, BiConsumer<String, REQ> tokenSetter, Function<REQ, RES> executor,
                      Function<RES, List<T>> results, Function<RES, String> nextToken) {
            this.request = request;
            this.tokenSetter = tokenSetter;
            this.executor = executor;
            this.results = results;
            this.nextToken = nextToken;
        }

        public Steps<REQ, RES, T> settingNewToken(BiConsumer<String, REQ> tokenSetter) {
            return new Steps<>(request, tokenSetter, executor, results, nextToken);
        }

        public <R> Steps<REQ, R, T> executingRequest(Function<REQ, R> executor) {
            // Changing the response type resets the extractor and the next-token reader to null,
            // because their types depend on it. This step must therefore come before
            // havingResultIn and havingNextTokenIn.
            return new Steps<>(request, tokenSetter, executor, null, null);
        }

        /**
         * This step re-types the items and keeps every other step as it was.
         */
        public <E> Steps<REQ, RES, E> havingResultIn(Function<RES, List<E>> results) {
            return new Steps<>(request, tokenSetter, executor, results, nextToken);
        }

        public Steps<REQ, RES, T> havingNextTokenIn(Function<RES, String> nextToken) {
            return new Steps<>(request, tokenSetter, executor, results, nextToken);
        }

        public BatchQuery<REQ, RES, T> build() {
            return new BatchQuery<>(this);
        }
    }
}
