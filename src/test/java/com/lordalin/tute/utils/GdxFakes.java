/*
 * Supplies headless libGDX backends for tests. fake() wraps any interface in a dynamic proxy whose
 * calls go to an optional handler, with a type-matched default when the handler gives none.
 * install() puts such fakes into the Gdx statics so stages, textures and batches can be built
 * off-device.
 */
package com.lordalin.tute.utils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.lordalin.tute.host.FakeGL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Interface stand-ins answering zero/false/"" unless pHandler answers; the host's GL20, a 100x100 screen
public class GdxFakes {

	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> pType, final InvocationHandler pHandler) {
		return (T) Proxy.newProxyInstance(pType.getClassLoader(), new Class<?>[] { pType }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				// With no handler, every call falls through to the defaults below.
				Object result = pHandler == null ? null : pHandler.invoke(p, m, a);
				Class<?> type = m.getReturnType();
				// A non-null answer from the handler wins. Reference return types other than
				// String pass null through.
				if (result != null || !type.isPrimitive() && type != String.class) return result;
				if (type == boolean.class) return false;
				if (type == String.class) return "";
				if (type == long.class) return 0L;
				if (type == float.class) return 0f;
				if (type == double.class) return 0d;
				// The remaining primitive types get a boxed Integer 0; void methods get null.
				return type == void.class ? null : 0;
			}
		});
	}

	// Gdx.app, files, graphics and gl (offscreen, no real GL) for scene2d, Texture and SpriteBatch
	public static void install() {
		// Natives are loaded first because Pixmap depends on them.
		GdxNativesLoader.load();
		Gdx.app = fake(Application.class, null);
		Gdx.files = fake(Files.class, null);
		Gdx.graphics = fake(Graphics.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return m.getReturnType() == int.class ? 100 : null;
			}
		});
		Gdx.gl = Gdx.gl20 = FakeGL20.create();
	}
}
