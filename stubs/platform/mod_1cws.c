/*
 * Stand-in for the web-server extension of the database platform (wsap22.dll, loaded as
 * _1cws_module): the handler 1c-application answers each request with the publication that the
 * ManagedApplicationDescriptor directive names, the content of its .vrd file.
 */
#include "httpd.h"
#include "http_config.h"
#include "http_protocol.h"
#include "apr_file_io.h"
#include "apr_strings.h"

module AP_MODULE_DECLARE_DATA _1cws_module;

typedef struct {
    const char *vrd;
} vrd_conf;

static void *create_dir_conf(apr_pool_t *pool, char *dir)
{
    return apr_pcalloc(pool, sizeof(vrd_conf));
}

static const char *set_descriptor(cmd_parms *cmd, void *conf, const char *path)
{
    ((vrd_conf *) conf)->vrd = apr_pstrdup(cmd->pool, path);
    return NULL;
}

static int serve_publication(request_rec *r)
{
    vrd_conf *conf;
    char *content;
    apr_size_t size;
    apr_file_t *file;
    apr_finfo_t info;

    if (!r->handler || strcmp(r->handler, "1c-application") != 0) {
        return DECLINED;
    }
    conf = ap_get_module_config(r->per_dir_config, &_1cws_module);
    if (!conf->vrd || apr_file_open(&file, conf->vrd, APR_READ, APR_OS_DEFAULT, r->pool) != APR_SUCCESS) {
        return HTTP_INTERNAL_SERVER_ERROR;
    }
    apr_file_info_get(&info, APR_FINFO_SIZE, file);
    size = (apr_size_t) info.size;
    content = apr_palloc(r->pool, size + 1);
    apr_file_read_full(file, content, size, &size);
    apr_file_close(file);
    ap_set_content_type(r, "text/xml; charset=UTF-8");
    ap_rwrite(content, (int) size, r);
    return OK;
}

static void register_hooks(apr_pool_t *pool)
{
    ap_hook_handler(serve_publication, NULL, NULL, APR_HOOK_MIDDLE);
}

static const command_rec directives[] = {
    AP_INIT_TAKE1("ManagedApplicationDescriptor", set_descriptor, NULL, ACCESS_CONF | RSRC_CONF,
                  "the .vrd file of the publication"),
    { NULL }
};

module AP_MODULE_DECLARE_DATA _1cws_module = {
    STANDARD20_MODULE_STUFF,
    create_dir_conf,
    NULL,
    NULL,
    NULL,
    directives,
    register_hooks
};
