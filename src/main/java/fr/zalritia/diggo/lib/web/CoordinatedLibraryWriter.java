package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.library.LibraryWriter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Objects;

/**
 * Wraps a {@link LibraryWriter} so that every call of its own methods runs through the shared
 * {@link WriteCoordinator}. {@link Object} methods are forwarded unchanged.
 */
public final class CoordinatedLibraryWriter {

	private CoordinatedLibraryWriter() {
	}

	public static LibraryWriter wrap(LibraryWriter writer, WriteCoordinator coordinator) {
		Objects.requireNonNull(writer);
		Objects.requireNonNull(coordinator);
		return (LibraryWriter) Proxy.newProxyInstance(
				LibraryWriter.class.getClassLoader(),
				new Class<?>[]{LibraryWriter.class},
				(proxy, method, args) -> {
					// Object methods such as equals and hashCode bypass the coordinator.
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(writer, args);
					}
					// A one-slot array carries the return value out of the lambda, which cannot
					// assign a local.
					Object[] result = new Object[1];
					coordinator.execute(() -> {
						try {
							result[0] = method.invoke(writer, args);
						} catch (InvocationTargetException e) {
							// Unwraps reflection so callers see the writer's own exception and not
							// InvocationTargetException.
							Throwable cause = e.getCause();
							if (cause instanceof Exception ex) {
								throw ex;
							}
							throw (Error) cause;
						}
					});
					return result[0];
				});
	}
}
