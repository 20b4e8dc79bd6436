<#import "/spring.ftl" as spring/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"></head><body><p><@spring.message "publication.http.1cClient.closed.code.text"/></p></body></html>
