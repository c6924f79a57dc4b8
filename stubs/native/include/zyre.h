/*
 * Stand-in header for the Zyre library: declares the calls the app's glue (src/main/jni/zyre)
 * makes, as the stand-in in stubs/native/zyre implements them over czmq.
 */
#ifndef ZYRE_STANDIN_H
#define ZYRE_STANDIN_H

#include <czmq.h>

#ifdef __cplusplus
extern "C" {
#endif

typedef struct _zyre_t zyre_t;
typedef struct _zyre_event_t zyre_event_t;

/* a node; a NULL name takes the first 6 characters of the node's uuid */
zyre_t *zyre_new(const char *name);
void zyre_destroy(zyre_t **self_p);
const char *zyre_uuid(zyre_t *self);
const char *zyre_name(zyre_t *self);

/* settings, before zyre_start */
void zyre_set_header(zyre_t *self, const char *name, const char *format, ...);

int zyre_start(zyre_t *self);
void zyre_stop(zyre_t *self);
int zyre_join(zyre_t *self, const char *group);
int zyre_leave(zyre_t *self, const char *group);

/* the message is taken over and *msg_p set to NULL */
int zyre_whisper(zyre_t *self, const char *peer, zmsg_t **msg_p);
int zyre_shout(zyre_t *self, const char *group, zmsg_t **msg_p);
int zyre_whispers(zyre_t *self, const char *peer, const char *format, ...);
int zyre_shouts(zyre_t *self, const char *group, const char *format, ...);

/* the next event as a message (type, peer uuid, peer name, ...; ENTER: headers, endpoint); the
 * caller destroys it */
zmsg_t *zyre_recv(zyre_t *self);
/* the socket zyre_recv reads, for polling */
zsock_t *zyre_socket(zyre_t *self);

/* new strings, freed by the caller; NULL for an unknown peer or header */
char *zyre_peer_address(zyre_t *self, const char *peer);
char *zyre_peer_header_value(zyre_t *self, const char *peer, const char *name);

/* events: ENTER (headers), EXIT, JOIN/LEAVE (group), SHOUT (group, msg), WHISPER (msg) */
zyre_event_t *zyre_event_new(zyre_t *node);
void zyre_event_destroy(zyre_event_t **self_p);
const char *zyre_event_type(zyre_event_t *self);
const char *zyre_event_peer_uuid(zyre_event_t *self);
const char *zyre_event_peer_name(zyre_event_t *self);
zhash_t *zyre_event_headers(zyre_event_t *self);
const char *zyre_event_group(zyre_event_t *self);
/* takes the content out of the event; the caller destroys it */
zmsg_t *zyre_event_get_msg(zyre_event_t *self);

#ifdef __cplusplus
}
#endif

#endif
