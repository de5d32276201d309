/*
 * Describes one HTTP call on a HAL resource: its method, path, optional body, a required Transform
 * and an optional thenable. HalLoader runs the call and applies the transform to the returned
 * representation. It then passes the wrapped HalResponse to the thenable, and runs any HalRequest
 * the thenable returns as the next step. Requests are normally made through Builder, which checks
 * its inputs before construction.
 */
package fi.lanrovia.hbx.api.hal.loader;

import android.app.Activity;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import javax.annotation.Nullable;

public class HalRequest<Result> {

    public final Method method;
    public final String path;
    public final Optional<Object> body;
    public final Transform<Result> transform;
    public final Optional<HalThenable<Result>> thenable;

    /**
     * Takes raw Transform and HalThenable types, so generic types are not checked here. A null
     * body or thenable becomes absent, and a null transform throws NullPointerException. Method
     * and path are only checked by Builder.
     */
    public HalRequest(Method method, String path, Object body, Transform transform,
                       HalThenable thenable) {
        this.method = method;
        this.path = path;
        this.body = Optional.fromNullable(body);
        this.transform = Preconditions.checkNotNull(transform);
        this.thenable = Optional.fromNullable(thenable);
    }

    public static <Result> Builder<Result> builder() {
        return new Builder<Result>();
    }

    /**
     * Makes a thenable for chaining. If the response body has a link with this rel, it returns a
     * GET request for that link's href with a no-op transform. HalLoader then runs that request
     * instead of returning the current response.
     */
    public static HalThenable<ReadableRepresentation> thenOpenLinkByName(final String name) {
        return new HalThenable<ReadableRepresentation>() {
            @Nullable
            @Override
            public Object apply(@Nullable HalResponse<ReadableRepresentation> input) {
                if (input != null && input.getBody() != null) {
                    Link link = input.getBody().getLinkByRel(name);
                    if (link != null) {
                        return HalRequest.<ReadableRepresentation>builder()
                                .method(Method.GET)
                                .path(link.getHref())
                                .transform(Transform.TRANSFORM_NOOP)
                                .build();
                    }
                }
                // No response body or the link wasn't found, so there is no next request.
                return null;
            }
        };
    }

    public Optional<Object> getBody() {
        return body;
    }

    public Method getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Optional<HalThenable<Result>> getThenable() {
        return thenable;
    }

    public Transform<Result> getTransform() {
        return transform;
    }

    public HalLoader toLoader(Activity activity) {
        return HalLoader.from(activity, this);
    }

    @Override
    public String toString() {
        // Gives, for example, "HalRequest<GET,/items>", or "HalRequest<POST,/items,body>" when a
        // body is present.
        String result = new StringBuilder("HalRequest<").append(method).append(",").append(path).toString();
        result = result.concat(body.isPresent() ? new StringBuilder(",").append(body.get()).toString() : "");
        result = result.concat(">");
        return result;
    }

    public enum Method {
        GET, POST, DELETE
    }

    /**
     * Mutable, fluent builder. Each setter rejects null, so any field that is never set stays
     * null, except the method, which defaults to GET.
     */
    public static class Builder<Result> {

        public String path;
        public Object body;
        public Transform<Result> transform;
        public HalThenable<Result> thenable;
        public Method httpMethod = Method.GET;

        public Builder<Result> body(Object body) {
            this.body = Preconditions.checkNotNull(body);
            return this;
        }

        /**
         * A path is required unless the body is an IntentForm, because HalLoader sends form bodies
         * through sendForm without the path. A missing transform is caught by the constructor's
         * null check.
         */
        public HalRequest<Result> build() {
            Preconditions.checkNotNull(httpMethod);
            if (body == null || !(body instanceof IntentForm)) {
                Preconditions.checkNotNull(path);
            }
            return new HalRequest<Result>(httpMethod, path, body, transform, thenable);
        }

        public Builder<Result> method(Method method) {
            this.httpMethod = Preconditions.checkNotNull(method);
            return this;
        }

        public Builder<Result> path(String path) {
            this.path = Preconditions.checkNotNull(path);
            return this;
        }

        public Builder<Result> then(HalThenable<Result> thenable) {
            this.thenable = Preconditions.checkNotNull(thenable);
            return this;
        }

        public Builder<Result> transform(Transform<Result> transform) {
            this.transform = Preconditions.checkNotNull(transform);
            return this;
        }

    }

}
