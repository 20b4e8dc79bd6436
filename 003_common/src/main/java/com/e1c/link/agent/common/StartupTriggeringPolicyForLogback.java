package com.e1c.link.agent.common;

public final class StartupTriggeringPolicyForLogback<E> {}
