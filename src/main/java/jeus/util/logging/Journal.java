package jeus.util.logging;

/**
 * What a server component logs through: JeusLogger implements it.
 */
public interface Journal {
}
