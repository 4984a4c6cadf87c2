http://127.0.0.1:47321/switch
